package com.mi.vtalk.business.utils;

public class NetworkUtilsCallback {
	
	//if return false, then network util will stop to download.
	public boolean continueDownloading(String notifyToken) {
		// Downloading continues only while this token is still marked as downloading.
		return AttachmentUtils.isResourceDownloading(notifyToken);
	}

}
