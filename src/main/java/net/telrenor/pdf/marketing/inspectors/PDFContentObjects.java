/*
 * Holds a Document, a PdfWriter, a PdfContentByte and a ByteArrayOutputStream in one object. The
 * constructor stores the references as given, without checks, and the getters return them
 * unchanged, with no setters to replace them.
 */
package net.telrenor.pdf.marketing.inspectors;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;

/**
 * Object just used to store the various drawing objects needed to write pdf text.
 */
class PDFContentObjects {
  private Document document;
  private PdfWriter writer;
  private PdfContentByte content;
  private ByteArrayOutputStream baos;

  public PDFContentObjects(Document document, PdfWriter writer, PdfContentByte content,
      ByteArrayOutputStream baos) {
    this.document = document;
    this.writer = writer;
    this.content = content;
    this.baos = baos;
  }

  public Document getDocument() {
    return document;
  }

  public PdfWriter getWriter() {
    return writer;
  }

  public PdfContentByte getContent() {
    return content;
  }

  public ByteArrayOutputStream getBaos() {
    return baos;
  }

}
