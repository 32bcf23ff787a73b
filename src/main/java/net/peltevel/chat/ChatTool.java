/*
 * Maps a file path to a drawable icon by its extension, using the text-file icon for any extension
 * not listed.
 */
package net.peltevel.chat;

import net.peltevel.R;

public class ChatTool {
    public static int getFileImage(String filePath) {
        filePath = filePath.toLowerCase();
        int fileImage;
        // Matches lowercase endings without a dot, so "report.DOCX" and even "adoc" both get the
        // Word icon; a null path throws NullPointerException at toLowerCase.
        if (filePath.endsWith("doc") || filePath.endsWith("docx")) { // Word文件
            fileImage = R.drawable.doc;
        } else if (filePath.endsWith("pdf")) {// PDF
            fileImage = R.drawable.pdf;
        } else if (filePath.endsWith("ppt") || filePath.endsWith("pptx")) {
            fileImage = R.drawable.ppt;
        } else if (filePath.endsWith("xls") || filePath.endsWith("xlsx")) {
            fileImage = R.drawable.xls;
        } else if (filePath.endsWith("png") || filePath.endsWith("jpg") || filePath.endsWith("bmp")) {
            fileImage = R.drawable.pic;
        } else if (filePath.endsWith("zip")) {
            fileImage = R.drawable.zip;
        } else {
            fileImage = R.drawable.txt;
        }
        return fileImage;
    }
}
