/*
 * Bridges the system clipboard and native code. Static getters read the first usable item of the
 * primary clip as plain text, HTML, or the app's own date and numeric MIME types, and setters
 * build a one-item clip through setClip. Date and numeric values travel as the last path segment
 * of a content URI built from the MIME type, alongside a display text. A single shared listener
 * forwards clip changes to native code and is added or removed by setClipboardListener.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.Html;

public class Clipboard
{
	/**
	 * Holds the one registered listener; null means none is registered.
	 */
	public static ClipboardManager.OnPrimaryClipChangedListener listener;
	
	static public native void NativeOnClipboardChange();

	/**
	 * Returns the primary clip only when its description lists mimeType; otherwise returns null,
	 * including when there is no activity or clipboard.
	 */
	public static ClipData getPrimaryClipOfMime(String mimeType)
	{
		ClipData result = null;
		Activity activity = App.sActivity;
		if (activity != null)
		{
	    	ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
	    	if (clipboard != null && clipboard.hasPrimaryClip())
	    	{
	    	    ClipDescription desc = clipboard.getPrimaryClipDescription();
	    	    if (desc.hasMimeType(mimeType))
	    	    	result = clipboard.getPrimaryClip();
	    	}
		}
	    return result;
	}	
	
	/**
	 * Returns the last URI segment of the first item carrying a URI, as written by setDate.
	 */
	@Keep
	static public String getDate()
	{
		ClipData clip = getPrimaryClipOfMime("com.e1c.mobile/date");
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				ClipData.Item item = clip.getItemAt(i);
				Uri uri = item.getUri();
				if (uri != null)
					return uri.getLastPathSegment();
			}
		}
		return null;
	}
	
	@Keep
	static public String getHtml()
	{
		// HTML items are read only from Jelly Bean on; earlier versions always get null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
		{
			ClipData clip = getPrimaryClipOfMime(ClipDescription.MIMETYPE_TEXT_HTML);
			if (clip != null)
			{
				for (int i = 0; i < clip.getItemCount(); i++)
				{
					ClipData.Item item = clip.getItemAt(i);
					String text = item.getHtmlText();
					if (text != null)
						return text;
				}
			}
		}
		return null;
	}
	
	@Keep
	static public String getNumeric()
	{
		ClipData clip = getPrimaryClipOfMime("com.e1c.mobile/numeric");
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				ClipData.Item item = clip.getItemAt(i);
				Uri uri = item.getUri();
				if (uri != null)
					return uri.getLastPathSegment();
			}
		}
		return null;
	}
	
	@Keep
	static public String getPlainText()
	{
		ClipData clip = getPrimaryClipOfMime(ClipDescription.MIMETYPE_TEXT_PLAIN);
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				ClipData.Item item = clip.getItemAt(i);
				CharSequence text = item.getText();
				if (text != null)
					return text.toString();
			}
		}
    	// Without a plain text item, HTML is converted to its text content; a conversion error
    	// yields null.
    	String html = getHtml();
    	if (html != null)
    	{
	    	try
	    	{
		    	CharSequence text = Html.fromHtml(html);
		    	if (text != null)
					return text.toString();	    		
	    	}
	    	catch (RuntimeException ex) { }
    	}		
		return null;
	}
	
	@Keep
	public static boolean hasType(int type)
	{
		Activity activity = App.sActivity;
		if (activity != null)
		{
	    	ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
	    	if (clipboard != null && clipboard.hasPrimaryClip())
	    	{
	    	    ClipDescription desc = clipboard.getPrimaryClipDescription();
	    	    String mimeType = null;
	    	    // Type 0 is text: plain text, or also HTML on Jelly Bean and later, matching what
	    	    // getPlainText can return. 1 is date, 2 is numeric, and any other type gives
	    	    // false.
	    	    switch (type)
	    	    {
	    	    case 0:
	    	    	boolean hasText = desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
	    	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !hasText)
	    	    	{
	    	    		mimeType = ClipDescription.MIMETYPE_TEXT_HTML;
	    	    		break;
	    	    	}
	    	    	else
	    	    		return hasText;	    	    	
	    	    case 1:
	    	    	mimeType = "com.e1c.mobile/date";
	    	    	break;
	    	    case 2:
	    	    	mimeType = "com.e1c.mobile/numeric";
	    	    	break;
	    	    default:
	    	    	return false;
	    	    }
	    	    return desc.hasMimeType(mimeType);
	    	}
		}		
		return false;
	}
	
	@Keep
	public static void setClipboardListener(boolean on)
	{
		if (App.sActivity == null)
			return;
    	ClipboardManager clipboard = (ClipboardManager)App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		// At most one listener is kept: turning on twice adds nothing, and turning off with none
		// registered does nothing.
		if (on)
		{
			if (listener == null)
			{
				listener = new ClipboardManager.OnPrimaryClipChangedListener() 
				{
					@Override
					public void onPrimaryClipChanged() 
					{
						NativeOnClipboardChange();
					}
				};			
				clipboard.addPrimaryClipChangedListener(listener);
			}
		}
		else
		{
			if (listener != null)
			{
				clipboard.removePrimaryClipChangedListener(listener);
				listener = null;
			}
		}
	}
	
	public static void setText(Context context, String text)
	{
		setClip(context, "text", null, text, null, null);
	}
	
	public static void setClip(Context context, String label, String dataUri, String text, String mimeType, String htmlText)
	{
		if (context != null)
		{
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null)
			{
				String mimeTypes[];
				// Plain text is always listed alongside any custom type, so text readers also
				// accept the clip.
				if (mimeType != null)
				{
					mimeTypes = new String[] { mimeType, ClipDescription.MIMETYPE_TEXT_PLAIN };
				}
				else
					mimeTypes = new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN };					
				ClipData.Item item;
				// HTML is attached only for text/html on Jelly Bean and later; every other case
				// stores text plus an optional URI.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || 
					mimeType == null || 
					ClipDescription.MIMETYPE_TEXT_HTML.compareToIgnoreCase(mimeType) != 0)
				{
					item = new ClipData.Item(text, null, 
								dataUri != null ? Uri.parse("content://" + mimeType + "/" + dataUri) : null);
				}
				else
					item = new ClipData.Item(text, htmlText, null,
								dataUri != null ? Uri.parse("content://" + mimeType + "/" + dataUri) : null);
		        ClipData srcData = new ClipData(label, mimeTypes, item);			
		        clipboard.setPrimaryClip(srcData);
			}
		}
	}
	
	@Keep
	static public void setDate(String dataUri, String text)
	{
		setClip(App.sActivity, "date", dataUri, text, "com.e1c.mobile/date", null);
	}
	
	@Keep
	static public void setHtmlText(String htmlText, String plainText)
	{
		setClip(App.sActivity, "html", null, plainText, ClipDescription.MIMETYPE_TEXT_HTML, htmlText);			
	}
	
	@Keep
	static public void setNumeric(String dataUri, String text)
	{
		setClip(App.sActivity, "numeric", dataUri, text, "com.e1c.mobile/numeric", null);			
	}
	
	@Keep
	static public void setPlainText(String text)
	{
		setClip(App.sActivity, "text", null, text, null, null);
	}	
}
