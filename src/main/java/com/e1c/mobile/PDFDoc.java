/*
 * Builds a multi-page PDF with Android's PdfDocument. create fixes the page size and target file,
 * each createPage finishes the open page and starts a new one whose canvas is wrapped in a
 * GraphicsImpl for drawing, and close finishes the last page and writes the document to the file.
 * page and graphics refer only to the page being drawn, so calls go create, then createPage once
 * per page, then close once.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.support.annotation.Keep;

import java.io.FileOutputStream;

@SuppressLint("NewApi")
public class PDFDoc
{
	public int width;
	public int height;
	/**
	 * Pages started so far; createPage increments it before building PageInfo, so pages are
	 * numbered 1, 2, 3 and the count never goes back.
	 */
	public int pageCount;
	public String fileName;
	public PdfDocument document;
	public PdfDocument.Page page;
        public GraphicsImpl graphics;

        @Keep
        public static PDFDoc create(int width, int height, String fileName)
        {
            PDFDoc result = new PDFDoc();
            result.width = width;
            result.height = height;
            result.fileName = fileName;
            result.document = new android.graphics.pdf.PdfDocument();
            return result;
        }
	@Keep
	public int close()
	{
            // Returns 0 on success and 1, after printing the stack trace, for any exception,
            // including a failed file open or write.
            try 
            {
                closePage(); 
                // Passing false truncates any existing file at fileName. The stream and the
                // document are closed whether or not the write succeeds.
                try (FileOutputStream out = new FileOutputStream(fileName, false))
                {
                    Utils.logQuietly("out "+out);
                    document.writeTo(out);
                    Utils.logQuietly("writeto "+out);
                }
                finally
                {
                    document.close();
                    Utils.logQuietly("close");
                }
                return 0;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return 1;
            }
        }
        public void closePage()
        {
                Utils.logQuietly("closePage");
                // Nulling page after finishing it means closePage can be called from both
                // createPage and close without finishing the same page twice.
                if (page != null)
                {
                    document.finishPage(page);
                    page = null;
                }
		if (graphics != null)
		{
                        graphics = null;
                }
        }
        
        
	@Keep
	public GraphicsImpl createPage()
	{
            closePage();
            ++pageCount;
            android.graphics.pdf.PdfDocument.PageInfo pageInfo = new android.graphics.pdf.PdfDocument.PageInfo.Builder(width, height, pageCount).create();
            Utils.logQuietly("pageInfo "+pageInfo);
            page = document.startPage(pageInfo);
            Utils.logQuietly("page "+page);
            Canvas canvas = page.getCanvas();
            Utils.logQuietly("canvas "+canvas);
            graphics = GraphicsImpl.create(canvas);
            Utils.logQuietly("m_gr "+graphics);
            return graphics;
	}
}
