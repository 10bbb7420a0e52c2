/*
 * Saves binary attachments into an "attachments" folder under the exchange directory and hands
 * emails to the system mail chooser. createFileFromBinaryData writes the file and returns its
 * absolute path, which a caller can later pass to sendEmail in attachmentPaths. sendEmail turns
 * those paths into content URIs with read permission and fills in the recipient, subject and body
 * extras.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.Html;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Utilities fo Mail
 *
 */
public class MailToolsImpl {

    @Keep
    public static String createFileFromBinaryData(byte[] data, String name, String mimeType) {
    try {
        String fileNameToSave;
        String path = Utils.getExchangeDirectory() + "/attachments/";
        File attachmentsDir = new File(path);
        // mkdirs result is ignored; a missing directory shows up later as an IOException.
        attachmentsDir.mkdirs();

        // Without a name, each call gets a new file: the current time in milliseconds and a random
        // number, plus an extension from the MIME type when known, e.g. 1234567890123987.pdf.
        if (name == null || name.isEmpty()) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            String milliseconds = "" + new Date().getTime();
            // createTempFile adds its own random part between prefix and suffix and creates the
            // file itself.
            fileNameToSave = File.createTempFile(milliseconds, ext != null && !ext.isEmpty() ?
                "." + ext : "", attachmentsDir).getName();
        } else
            fileNameToSave = name;

        path += fileNameToSave;

        File file = new File(path);
        // A given name such as "../x" resolves outside the folder and is refused with null.
        if (!isInsideDirectory(attachmentsDir, file))
            return null;
        // An existing file with the same name is overwritten.
        if (file.exists() || file.createNewFile()) {
            FileOutputStream fos;
            fos = new FileOutputStream(file);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            return file.getAbsolutePath();
        }
    } catch (FileNotFoundException e) {
            e.printStackTrace();
    } catch (IOException e) {
            e.printStackTrace();
    }
        return null;
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // The trailing separator stops a sibling such as "attachments2" from passing the prefix
        // test.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Keep
    public static void sendEmail(
            String[] recipients_to,
            String[] recipients_cc,
            String[] recipients_bcc,
            String subject,
            String bodyText,
            String bodyHtml,
            String[] attachmentPaths) {

    Intent intent;
    // attachmentPaths must be non-null; a non-empty array selects SEND_MULTIPLE even if no path
    // turns out readable.
    if (attachmentPaths.length > 0) {
        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> attachmentURIs = new ArrayList<>();
        for (String path : attachmentPaths) {
            if (path != null) {
                File attachment = new File(path);
                // Missing or unreadable paths are skipped silently.
                if (attachment.exists() && attachment.canRead()) {
                    attachmentURIs.add(ExFileProvider.getUriForPath(App.sActivity, attachment.getAbsolutePath()));
                }
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentURIs);

    } else
            intent = new Intent(Intent.ACTION_SEND);

    // Lets the receiving app read the content URIs without file permissions of its own.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M the mailto selector limits the chooser to email apps; older versions
            // use the RFC 822 MIME type instead.
            intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    } else {
            intent.setType("message/rfc822");
    }

    intent.putExtra(Intent.EXTRA_EMAIL, recipients_to);
    intent.putExtra(Intent.EXTRA_CC, recipients_cc);
    intent.putExtra(Intent.EXTRA_BCC, recipients_bcc);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);

    // Plain text wins; HTML, when there is any, is converted only when the plain text is empty.
    // bodyText must be non-null.
    CharSequence body = bodyText.isEmpty() && bodyHtml != null ? Html.fromHtml(bodyHtml) : bodyText;
    if (body.length() > 0)
        intent.putExtra(Intent.EXTRA_TEXT, body);
    // The raw HTML is also attached as EXTRA_HTML_TEXT for apps that read it.
    if (bodyHtml != null && bodyHtml.length() > 0)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, bodyHtml);

    App.launchIntent(intent, true, 0);
    }
}
