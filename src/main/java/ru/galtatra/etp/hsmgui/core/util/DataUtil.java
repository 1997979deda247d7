/*
 * Returns the bytes of the first file in a multipart request; with no file, next() throws
 * NoSuchElementException.
 */
package ru.galtatra.etp.hsmgui.core.util;

import java.io.IOException;

import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Работа с данными запросов
 */
public class DataUtil {

	public static byte[] getFileData(MultipartHttpServletRequest request) throws IOException {
		return request.getFileMap().values().iterator().next().getBytes();
	}
}
