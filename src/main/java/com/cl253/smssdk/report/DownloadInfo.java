/*
 * Mutable holder for one update package, filled by UpdateManager from the config reply: the
 * download URL, the file name it is saved under in the app's files directory, and the expected MD5
 * hex digest.
 */
package com.cl253.smssdk.report;

public class DownloadInfo {

	private String filePath;
	private String fileName;
	private String md5;
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	
}
