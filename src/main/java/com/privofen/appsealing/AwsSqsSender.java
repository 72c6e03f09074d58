/*
 * Sends a URL-encoded body as an HTTP or HTTPS POST with headers signed in the AWS Signature
 * Version 4 style. send builds the body bytes and the header map first, because
 * getAwsAuthorization reads content type, host and date back out of that map and hashes the exact
 * bytes that are sent. The signature chains a canonical request hash, a string to sign and a key
 * derived through successive HMACs. Host, region and service are all cut from the target URL by
 * position, so the URL's shape drives the whole signature.
 */
package com.privofen.appsealing;

import com.privofen.appsealing.utils.HttpUtils;
import com.privofen.appsealing.utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AwsSqsSender {
    private static final String CHARSET_NAME="UTF-8";
    public boolean send(String targetUrl, String body, String awsAccessKey, String awsSecretKey) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        // 1. create body and headers, including the authorization header
        String paramStr = StringUtils.b2s(new byte[] {}, (byte) 21) +
                URLEncoder.encode(body, CHARSET_NAME);
        // Content-Length is taken from this byte array rather than from the string, so it matches
        // exactly what is written.
        byte[] byteBody = paramStr.getBytes(CHARSET_NAME);

        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        header.put("Content-Length", String.valueOf(byteBody.length));
        header.put("host", getHost(targetUrl));
        header.put(StringUtils.b2s(new byte[] {}, (byte) 44), getGmtDate());
        // If URL splitting throws ArrayIndexOutOfBoundsException, the request still goes out
        // without this header unless the URL contains the given substring, in which case the
        // exception propagates and nothing is sent.
        try{
            header.put(StringUtils.b2s(new byte[] {}, (byte) 45),
                    getAwsAuthorization(targetUrl, byteBody, header, awsAccessKey, awsSecretKey));
        }catch (ArrayIndexOutOfBoundsException e){
            if(targetUrl.contains(StringUtils.b2s(new byte[] {}, (byte) 58))){
                throw e;
            }
        }

        // 2. request
        if (targetUrl.startsWith("https://")) {
            HttpUtils.requestHttpsPost(targetUrl, byteBody, header);
        } else {
            HttpUtils.requestHttpPost(targetUrl, byteBody, header);
        }

        // Failures surface only as exceptions from the helpers, so reaching here always yields
        // true.
        return true;
    }

    private String getAwsAuthorization(String targetUrl, byte[] body, Map<String, String> header, String awsAccessKey, String awsSecretKey) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        // header
        String canonical_headers = String.format("content-type:%s\nhost:%s\nx-amz-date:%s\n", header.get("Content-Type"), header.get("host"), header.get(""));
        // The payload hash covers the same byte array that send posts, so the body must not be
        // altered after signing.
        byte[] sha256ReqPayload = sha256(body);

        // canonical request
        String canonical_request = String.format("POST\n%s\n%s\n%s\ncontent-type;host;x-amz-date\n%s", getCanonicalUri(targetUrl), getCanonicalQueryStr(targetUrl), canonical_headers, bytesToHex(sha256ReqPayload));
        byte[] shacanonical_request = sha256(canonical_request.getBytes(CHARSET_NAME));

        // string to sign
        String date = header.get("").substring(0, 8);
        String region = getRegion(targetUrl);
        String svc = getService(targetUrl);
        String credential_scope = String.format("", date, region, svc, StringUtils.b2s(new byte[] {}, (byte) -14));
        String sts = String.format("", StringUtils.b2s(new byte[] {}, (byte) -52), header.get(""), credential_scope, bytesToHex(shacanonical_request));

        // sign
        byte[] kdate = hmac256(String.format("", StringUtils.b2s(new byte[] {}, (byte) 25), awsSecretKey)
                        .getBytes(CHARSET_NAME),
                date.getBytes(CHARSET_NAME));
        byte[] kregion = hmac256(kdate, region.getBytes(CHARSET_NAME));
        byte[] ksvc = hmac256(kregion, svc.getBytes(CHARSET_NAME));
        byte[] kcred = hmac256(ksvc, "aws4_request".getBytes(CHARSET_NAME));
        byte[] kSigning = hmac256(kcred, sts.getBytes(CHARSET_NAME));

        // authorization header
        return String.format(StringUtils.b2s(new byte[] {}, (byte) -57), awsAccessKey, credential_scope, bytesToHex(kSigning));
    }

    private String getService(String targetUrl) {
        return targetUrl.split("//")[1].split("\\.")[0];
    }

    private String getRegion(String targetUrl) {
        return targetUrl.split("//")[1].split("\\.")[1];
    }

    /**
     * UTC and a US locale keep the timestamp independent of device time zone and language
     * settings.
     */
    private String getGmtDate() {
        SimpleDateFormat sf = new SimpleDateFormat("", Locale.US);
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sf.format(new Date());
    }

    private String getHost(String targetUrl) {
        return targetUrl.split("//")[1].split("/")[0];
    }

    private String getCanonicalUri(String targetUrl) {
        String ret = targetUrl.split(StringUtils.b2s(new byte[] {}, (byte) 58))[1];
        return ret;
    }

    private byte[] hmac256(byte[] key, byte[] msg) throws NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec secKey = new SecretKeySpec(key, StringUtils.b2s(new byte[] {}, (byte) -53));
        Mac mac = Mac.getInstance(StringUtils.b2s(new byte[] {}, (byte) 59));
        mac.init(secKey);
        return mac.doFinal(msg);
    }

    private byte[] sha256(byte[] msg) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(StringUtils.b2s(new byte[] {}, (byte) 59));
        md.update(msg);
        return md.digest();
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes)
            result.append(String.format("", b));
        return result.toString();
    }

    /**
     * Always empty, so the query line of the canonical request is blank.
     */
    private String getCanonicalQueryStr(String targetUrl) {
        return "";
    }

}
