/*
 * Carries a file path, a JSON payload string and an upload id together as one mutable value with
 * plain setters and getters; none are checked.
 */
package com.galnonor.models;

public class RequestModel {
	
	String filePath;
	String jsonData;
	String upload_id;
	public void setUpload_id(String upload_id) {
		this.upload_id = upload_id;
	}

	public String getUpload_id() {
		return upload_id;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
	
	public String getJsonData() {
		return jsonData;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	
}
