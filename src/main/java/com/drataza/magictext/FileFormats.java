/*
 * Maps a file name to a type code by its extension, and a type code to an icon resource or a MIME
 * type. FileBrowser passes the getType result on to getFileIconByType. Codes are grouped by
 * hundreds: documents in the 100s, archives and vCards in the 200s, and location, contact and the
 * other kinds in the 300s.
 */
package com.drataza.magictext;

public class FileFormats {
	public static final int FILE_PICTURE = 101;
	public static final int FILE_VIDEO = 102;
	public static final int FILE_SOUND = 103;
	public static final int FILE_TEXT = 104;
	public static final int FILE_HTML = 105;
	public static final int FILE_WORD = 106;
	public static final int FILE_EXCEL = 107;
	public static final int FILE_PPT = 108;
	public static final int FILE_XML = 109;
	public static final int FILE_PDF = 110;
	/**
	 * Fallback code for any name getType doesn't recognise.
	 */
	public static final int FILE_DOCUMENT = 100;
	
	public static final int FILE_VCARD = 202; 
	
	public static final int FILE_CONTACT = 302;
	public static final int FILE_LOCATION = 301;
	public static final int FILE_SMS_LIBRARY = 303;
	public static final int FILE_ECARD = 304;
	public static final int FILE_QUICK_TEXT = 305;
	
	public static final int FILE_ZIP = 201;
	
	public static final int getType(String strFile)
	{
		// The name is lowercased first, so extensions match in any case: Photo.JPG yields
		// FILE_PICTURE. A null name throws here.
		strFile = strFile.toLowerCase();
		// Tests run in order and the first suffix that matches wins. Only the last extension
		// counts, so archive.tar.gz is FILE_ZIP.
		if (strFile.endsWith(".jpg")
				|| strFile.endsWith(".jpeg")
				|| strFile.endsWith(".png")
				|| strFile.endsWith(".bmp")
				|| strFile.endsWith(".gif"))
		{
			return FileFormats.FILE_PICTURE;
		}
		else if (strFile.endsWith(".txt")
				|| strFile.endsWith(".log")
				|| strFile.endsWith(".ini"))
		{
			return FileFormats.FILE_TEXT;
		}
		else if (strFile.endsWith(".html")
				|| strFile.endsWith(".htm"))
		{
			return FileFormats.FILE_HTML;
		}
		else if (strFile.endsWith(".xml")
				|| strFile.endsWith(".atom"))
		{
			return FileFormats.FILE_XML;
		}
		else if (strFile.endsWith(".pdf"))
		{
			return FileFormats.FILE_PDF;
		}
		else if (strFile.endsWith(".doc")
				|| strFile.endsWith(".docx")
				|| strFile.endsWith(".docm"))
		{
			return FileFormats.FILE_WORD;
		}
		else if (strFile.endsWith(".xls")
				|| strFile.endsWith(".xlsx")
				|| strFile.endsWith(".xlsb")
				|| strFile.endsWith(".xltx")
				|| strFile.endsWith(".xlsm")
				|| strFile.endsWith(".xltm"))
		{
			return FileFormats.FILE_EXCEL;
		}
		else if (strFile.endsWith(".ppt")
				|| strFile.endsWith(".pptm")
				|| strFile.endsWith(".pptx")
				|| strFile.endsWith(".ppsx"))
		{
			return FileFormats.FILE_PPT;
		}
		else if (strFile.endsWith(".mp3")
				|| strFile.endsWith(".wav")
				|| strFile.endsWith(".ogg")
				|| strFile.endsWith(".3gpp")
				|| strFile.endsWith(".m4a")
				|| strFile.endsWith(".wma"))
		{
			return FileFormats.FILE_SOUND;
		}
		else if (strFile.endsWith(".mp4")
				|| strFile.endsWith(".3gp")
				|| strFile.endsWith(".rmvb")
				|| strFile.endsWith(".rm"))
		{
			return FileFormats.FILE_VIDEO;
		}
		else if (strFile.endsWith(".zip")
				|| strFile.endsWith(".rar")
				|| strFile.endsWith(".7z")
				|| strFile.endsWith(".gz"))
		{
			return FileFormats.FILE_ZIP;
		}
		else if (strFile.endsWith(".vcf"))
		{
			return FileFormats.FILE_VCARD;
		}
		// A name with no listed extension, or with none at all, is FILE_DOCUMENT.
		return FileFormats.FILE_DOCUMENT;
	}
	
	public static final int getFileIconByType(int type)
	{
		// This starting value is always replaced, since the chain below ends in an else.
		int id = R.drawable.ic_launcher_contacts;
		if(type == FILE_PICTURE){
			id = R.drawable.launcher_picture;
		}
		else if(type == FILE_VIDEO){
			id = R.drawable.launcher_video;
		}
		else if(type == FILE_SOUND){
			id = R.drawable.ic_audio;
		}
		else if(type == FILE_TEXT){
			id = R.drawable.ic_file_txt;
		}
		else if(type == FILE_HTML){
			id = R.drawable.ic_file_html;
		}
		else if(type == FILE_WORD){
			id = R.drawable.ic_file_doc;
		}
		else if(type == FILE_EXCEL){
			id = R.drawable.ic_file_xls;
		}
		else if(type == FILE_PPT){
			id = R.drawable.ic_file_ppt;
		}
		else if(type == FILE_XML){
			id = R.drawable.ic_file_xml;
		}
		else if(type == FILE_PDF){
			id = R.drawable.ic_file_pdf;
		}
		else if(type == FILE_ZIP){
			id = R.drawable.ic_file_zip;
		}
		else if(type == FILE_VCARD){
			// FILE_VCARD and FILE_CONTACT share the contacts icon.
			id = R.drawable.ic_launcher_contacts;
		}
		else if(type == FILE_DOCUMENT){
			id = R.drawable.ic_file_document;
		}
		else if(type == FILE_LOCATION){
			id = R.drawable.launcher_maps;
		}
		else if(type == FILE_CONTACT){
			id = R.drawable.ic_launcher_contacts;
		}
		else{
			// FILE_SMS_LIBRARY, FILE_ECARD, FILE_QUICK_TEXT and any unknown code fall back to the
			// document icon, like FILE_DOCUMENT.
			id = R.drawable.ic_file_document;
		}
		return id;
	}
	
	public static final String getFileMimeByType(int type)
	{
		// Returns an empty string, never null, for FILE_WORD, FILE_EXCEL, FILE_PPT, FILE_DOCUMENT
		// and unmatched codes, so callers must test for empty.
		String mimeType = "";
		if(type == FILE_PICTURE){
			mimeType = "image/*";
		}
		else if(type == FILE_VIDEO){
			mimeType = "video/*";
		}
		else if(type == FILE_SOUND){
			mimeType = "audio/*";
		}
		else if(type == FILE_TEXT){
			mimeType = "text/*";
		}
		else if(type == FILE_HTML){
			mimeType = "text/html";
		}
		else if(type == FILE_WORD){
			mimeType = "";
		}
		else if(type == FILE_EXCEL){
			mimeType = "";
		}
		else if(type == FILE_PPT){
			mimeType = "";
		}
		else if(type == FILE_XML){
			// FILE_XML also covers .atom names, so plain .xml files get the Atom feed type too.
			mimeType = "application/atom+xml";
		}
		else if(type == FILE_PDF){
			mimeType = "application/pdf";
		}
		else if(type == FILE_ZIP){
			mimeType = "application/zip";
		}
		else if(type == FILE_VCARD){
			mimeType = "text/x-vcard";
		}
		else if(type == FILE_DOCUMENT){
			mimeType = "";
		}
		else{
			mimeType = "";
		}
		return mimeType;
	}
}
