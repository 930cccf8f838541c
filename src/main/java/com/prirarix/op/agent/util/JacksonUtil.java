/*
 * Converts objects to and from JSON with one shared ObjectMapper that ignores properties the
 * target class lacks. Both methods log any failure and return null instead of throwing, so callers
 * must check for null.
 */
package com.prirarix.op.agent.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {
	private static final Logger logger = LoggerFactory.getLogger(JacksonUtil.class);

	/**
	 * Built once at class load and shared; ObjectMapper can be used from many threads once
	 * configured.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String toJson(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (Exception e) {
			logger.error("toJson error", e);
			return null;
		}
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		try {
			return mapper.readValue(json, clazz);
		} catch (Exception e) {
			logger.error("fromJson error", e);
			return null;
		}
	}
}
