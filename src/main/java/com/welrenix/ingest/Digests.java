package com.welrenix.ingest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hex digests (lowercase) of the UTF-8 bytes of a string */
class Digests {

	String sha1(String s) {
		return hex("SHA-1", s);
	}

	String md5(String s) {
		return hex("MD5", s);
	}

	String sha2(String s) { // SHA-256
		return hex("SHA-256", s);
	}

	private String hex(String algorithm, String s) {
		byte[] digest;
		try {
			// SHA-1 gives 40 hex characters, MD5 gives 32 and SHA-256 gives 64.
			digest = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) { // every Java platform has these three
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// "%02x" pads each byte to two digits, so 0x0a gives "0a", and a negative byte such as
			// -1 gives "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
