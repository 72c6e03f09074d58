/*
 * Watches a per-process report folder under the app's data directory and sends the report files
 * written there from one background thread. init prepares the folders and starts a FileObserver
 * whose events put file paths on a five-slot blocking queue. run first sends every file already
 * under the shared report root, then takes queued paths one at a time. sendReportFile parses a
 * report's key/value lines, may show an alert dialog, merges device details, builds a JSON-like
 * string, XOR-and-hex encodes it and hands it to an SQS sender with an endpoint and keys rebuilt
 * from asset files. A timestamp file remembers the modification time of the last sent report, so
 * older files are deleted instead of resent.
 */
package com.privofen.appsealing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.util.Base64;
import android.util.Log;

import com.privofen.appsealing.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class AppSealingReport implements Runnable {
	final static String EXIT_REPORT_EXTENSION = "";
	final static String START_REPORT_EXTENSION = "str";
	final static String HACKING_REPORT_EXTENSION = "";
	final static String CRASH_REPORT_EXTENSION = "";
	final static String CRASH_TRACER_EXTENSION = "";
	final static String REPORT_ONLY_EXTENSION = "";
	
	final static String SHOW_ONLY_ADDITIONAL_EXTENSION = "";
	final static String BLOCK_ENV_ROOTING_ALERT_EXTENSION = "";
	final static String BLOCK_ENV_EMULATOR_ALERT_EXTENSION = "";

	final static int TYPE_START_OR_HACKING_REPORT = 1;
	final static int TYPE_CRASH_REPORT = 3;
	final static int TYPE_EXIT_REPORT =9;
	
	final static int HACKING_DETECTION_ALERT = 1;
	final static int BLOCK_ENV_EMULATOR_ALERT = 2;
	final static int BLOCK_ENV_ROOTING_ALERT = 3;	
	final static int REPORT_ONLY_ALERT = 4;
	/**
	 * While true, the observer drops file events instead of queuing them.
	 */
	boolean reportingFlag = false;
	
	
	private final static String TAG_NAME = "AppSealing_Report";
	
	/**
	 * encodeReportDataformat returns null for an assembled report of this many bytes or more, and
	 * sendSqs then sends nothing.
	 */
	private final static int LIMIT_TOTAL_REPORT_DATA_SIZE = 130048; // 127 * 1024
	/**
	 * A value of this many bytes or more is cut to 2047 bytes before it goes into the assembled
	 * report.
	 */
	private final static int LIMIT_UNIT_REPORT_DATA_SIZE = 2048;
	
	/**
	 * Null until startReportFileObserver runs; if run starts first, take throws, the catch clears
	 * is_runnable and the loop ends after the leftover files are sent.
	 */
	private BlockingQueue<String> blockingMessageQueue = null;
	private final Context context;
	private final String currentProcessName;
	
	/**
	 * Its lastModified value holds the modification time of the most recently sent report.
	 */
	private File lastReportSendTimeFile = null;
	ReportObserver reportObserver = null;
	
	private File reportRoot = null;
	private File reportFolder = null;
	
	/**
	 * When a report has this many entries or more after device details are merged, it is not sent
	 * but is still deleted.
	 */
	private final static int LIMIT_UNIT_REPORT_DATA_COUNT = 100;

	public AppSealingReport( Application app, String currentProcessName ) {
		this.context = app.getApplicationContext();
		this.currentProcessName = currentProcessName;
	}

	/**
	 * Must run before startReportQueueProcessThread, because run relies on the folders, the queue
	 * and the observer set up here.
	 */
	public void init(){
		//check files folder
		prepareReportFolders();

		//start watching the report folder
		startReportFileObserver();
	}

	/**
	 * If the files directory is unavailable this returns early and leaves lastReportSendTimeFile,
	 * reportRoot and reportFolder null.
	 */
	private void prepareReportFolders(){
		File filesFolder;
		try {
			filesFolder = context.getFilesDir();
			if( filesFolder == null ) {
				return;
			}
		} catch (Exception e) {
			return;
		}
			
		// Built from the parent of the files directory, a decoded name and the process name, so
		// each process keeps its own timestamp file.
		File processReportFolder = new File(String.format("",filesFolder.getParent(),StringUtils.b2s(new byte[]{},(byte)72),currentProcessName));
		if( !processReportFolder.exists() ) {
			processReportFolder.mkdirs();
		}
		
		lastReportSendTimeFile = new File(processReportFolder, "lastReportSendTimeFile");
		
		// The report root is shared by all processes; each one watches only its own subfolder,
		// while sendExistReportFiles sends the whole root.
		reportRoot = new File(String.format("",filesFolder.getParent(),StringUtils.b2s(new byte[]{},(byte)-34)));
		reportFolder = new File(reportRoot, currentProcessName);
		
		if( !reportFolder.exists() ) {
			reportFolder.mkdirs();
		}
	}
	
	private void startReportFileObserver() {
		if( reportObserver == null ) {
			// The observer is created once and reused on later calls.
			reportObserver = new ReportObserver(reportFolder.getAbsolutePath());
		}

		// The queue is replaced on every call; with capacity five, put blocks the observer's event
		// thread while five paths are waiting.
		blockingMessageQueue = new ArrayBlockingQueue<String>(5);
		// Stopping before starting keeps a repeated call from leaving the same observer registered
		// twice.
		reportObserver.stopWatching();
		reportObserver.startWatching();
	}
	private class ReportObserver extends android.os.FileObserver {
		final String basePath;
		public ReportObserver(String path) {
			super(path);
			basePath = path;
		}
		/**
		 * Once set, it is never cleared, so after a crash report this observer ignores all further
		 * events.
		 */
		boolean isAfterCrash = false;
		public void onEvent(int event, String file) {
			// Only finished writes and files moved into the folder count, so a file still being
			// written is not queued.
			if(  (event == FileObserver.MOVED_TO || event == FileObserver.CLOSE_WRITE) ) {
				if( reportingFlag == false && isAfterCrash == false ) {
					File reportFile = new File(String.format("",basePath,file));

					if( reportFile.isDirectory() ) {
						return;
					}
					int reportType = getReportType(reportFile);
					// Crash reports are not queued; watching stops and they stay on disk until
					// sendExistReportFiles sends the root the next time run starts.
					if( TYPE_CRASH_REPORT == reportType ) {
						reportObserver.stopWatching();
						isAfterCrash = true;
						return;
					}
					try {
						requestSendReportFolder(reportFile);
					} catch(Exception e){}
				}
			}
		}
	};

	/**
	 * The "working" marker lets only the caller that finds it missing send the root. A caller that
	 * finds it present waits three seconds, and both paths then delete the marker.
	 */
	public void sendExistReportFiles() {
		File workingFile = new File(reportRoot, "working");
		if( !workingFile.exists()) {
			try {
				workingFile.createNewFile();
				sendReport(context, reportRoot.getAbsolutePath());
			} catch(Exception e){
			} catch (ExceptionInInitializerError e) { }
		} else {
			try{
				Thread.sleep(3000);
			} catch(InterruptedException e){}
		}
		try { if( workingFile.exists() ) workingFile.delete(); } catch(Exception e) {}
	}

	public Thread startReportQueueProcessThread() {
		Thread t = new Thread(this);
		t.start();
		return t;
	}

	/**
	 * Paths not ending in the show-only extension are sent. A path that does end in it stops the
	 * observer, deletes the file and kills this process. Any exception, including an interrupt,
	 * ends the loop.
	 */
	@Override
	public void run() {
		sendExistReportFiles();
		
		boolean is_runnable = true;
		do {
			try {
				String fullpath = blockingMessageQueue.take();
				if( !fullpath.endsWith(SHOW_ONLY_ADDITIONAL_EXTENSION) ) {
					sendReport(context, fullpath);
					continue;
				}
				reportObserver.stopWatching();
				new File(fullpath).delete();
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			} catch(Exception e) {
				is_runnable = false;
			}
		} while(is_runnable);
	}
	
	/**
	 * Collects regular files from every nested folder; a null listFiles result, for a
	 * non-directory or an I/O error, gives an empty list.
	 */
	private List<File> extractFileListInDirectory( File reportFile ) {
		List<File> list = new ArrayList<File>();
		File[] children = reportFile.listFiles();
		if( children == null ) {
			return list;
		}
		for(File f:children) {
			if( f.isFile() ) list.add(f);
			else {
				list.addAll(extractFileListInDirectory(f));
			}
		}
		return list;
	}
	
	/**
	 * Oldest first matters. After each send, the timestamp file takes that report's time, so if a
	 * newer file were sent before an older one, the older one would then be deleted as stale.
	 */
	private List<File> buildSendingFileListByModifiedTime( File reportFile ) {
		List<File> files = extractFileListInDirectory(reportFile);
		Collections.sort(files, new SortFileAscendingLastModifiedTime() );
		return files;
	}	
	
	static class SortFileAscendingLastModifiedTime implements Comparator<File> 
	{
		public int compare(File f1, File f2)
		{
			return Long.compare(f1.lastModified(), f2.lastModified());
		}
	}

	/**
	 * Synchronized so that two callers on the same instance never send files at the same time.
	 */
	private synchronized void sendReport(Context context, String filename)
	{
		File reportFile = new File(filename);
		if( !reportFile.exists() ) return;
		
		if( reportFile.isDirectory() ) {
			List<File> sendFileList = buildSendingFileListByModifiedTime(reportFile);
			for( File f:sendFileList )
				sendReportFile( context, f );
		}
		else if( reportFile.isFile() )
			sendReportFile( context, reportFile );
	}
	
	private void sendReportFile( Context context, File reportFile )
	{
		// File.lastModified returns 0 for a missing file, which is why the stale check also tests
		// exists.
		long lastReportSendTime = lastReportSendTimeFile.lastModified();
		long lastModified = reportFile.lastModified();

		int reportType = getReportType(reportFile);
		
		// For example, with the timestamp at 1000 and a report modified at 900, the report is
		// deleted unsent; a report with an equal time is sent.
		if( lastReportSendTime > lastModified && lastReportSendTimeFile.exists() ) {
			reportFile.delete();
			return;
		}

		String message_json = readReportDataFromFile(reportFile);
		if( message_json != null ) {
			try{
				//아래 로직은 데이터를 전송하기 위함이다. 
				final Map<String, String> reportDatas = new LinkedHashMap<String, String>();
				// parseReportRawDatas returns -1 only for null input, so a report with no valid
				// lines still goes on with an empty map.
				if( parseReportRawDatas(message_json, reportDatas) < 0 )
					return;
				// Replaces msg in the map with its second, report-side part before the map is
				// sent.
				getReportMessage(reportDatas, false);
				if( !reportFile.getName().endsWith(SHOW_ONLY_ADDITIONAL_EXTENSION) ){
					String GUID = reportDatas.get("GUID");
					// The alert is shown only when the GUID contains the report ID constant.
					if( GUID != null && GUID.indexOf(Covault.ReportID) != -1){

						try {
							String ErrCode = reportDatas.get("ErrCode");
							if( ErrCode != null ) {
								int code = Integer.parseInt(ErrCode);
								// For these two error codes the development settings screen is
								// opened first, with a 500 ms pause before the dialog.
								if(    code == 50052 || code == 50056 ){
									Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);
									try { Thread.sleep(500); } catch (InterruptedException e) { }
								}
							}
						} catch(Exception e) {
						}

						// The user-facing text is parsed again from the raw report, because msg in
						// reportDatas now holds the report part.
						AppSealingAlertDialog.showAlertDialog(context, BLOCK_ENV_EMULATOR_ALERT, getUserMessage(message_json, reportFile.getName()), reportFile, false);
					}
				}
				if( reportFile.getName().contains(SHOW_ONLY_ADDITIONAL_EXTENSION) ) {
					reportFile.delete();
					return;
				}
				// Device details go through the same sanitizing; an existing key keeps its
				// insertion position but takes the new value.
				Covault.setDeviceInfos(context,new NativeSetDeviceInfo() {
					@Override
					public void setDeviceInfo(String key, String value)
					{
						if( key.equals("RUNTIME_PACKAGENAME") )
							return;
						
						String encodeValue = getSafeStringForJson(key, value);
						reportDatas.put(key, encodeValue);
					}
				});

				if( reportDatas.size() < LIMIT_UNIT_REPORT_DATA_COUNT ) {
					StringBuilder final_json_stringbuf = new StringBuilder();
					for( Map.Entry<String, String> entry : reportDatas.entrySet() ) {
						String key = entry.getKey();
						// Entries after a LAST_DATA key are dropped, and a fixed LAST_DATA
						// terminator is appended instead.
						if( key.compareTo( "LAST_DATA" ) == 0 )
							break;
						String value = entry.getValue();
						// Uses the platform default charset; the cut is by bytes, so it can fall
						// inside a multi-byte character.
						byte[] value_bytes = value.getBytes();
						if( value_bytes.length >= LIMIT_UNIT_REPORT_DATA_SIZE )
							value = new String(value_bytes, 0, LIMIT_UNIT_REPORT_DATA_SIZE - 1);//cut string
						
						String line = String.format("",key, value);
						final_json_stringbuf.append(line);
					}
					
					final_json_stringbuf.append( "\"LAST_DATA\":\"DONE\" }" );
					final_json_stringbuf.insert(0,"{ ");
					
					String ret = final_json_stringbuf.toString();
					ret = encodeReportDataformat(reportType, ret);
					// If encoding returned null because the report was too large, sendSqs returns
					// without sending.
					sendSqs( context, reportType,  ret, reportDatas );
				}
				
				// Records this report's time for the stale check. If setting the time fails, the
				// file is removed, so that no stale time can cause newer reports to be dropped.
				try {
					lastReportSendTimeFile.createNewFile();
					
					if( lastReportSendTimeFile.setLastModified(lastModified) == false ) {
						lastReportSendTimeFile.delete();
					}
				} catch (IOException e) {
				}
				
				// An exception from sending jumps to the catch and skips this delete, so the
				// report stays on disk for a later attempt.
				if( !reportFile.delete() )
					Log.e(TAG_NAME, "failed delete report data file : "+reportFile.getName());
			} catch(Exception e){
			}
		} else {
			// Unreadable or empty report files are deleted without sending.
			if( !reportFile.delete() )
				Log.e(TAG_NAME, "failed delete report data file : "+reportFile.getName());
		}
	}
	
	/**
	 * The endpoint and both keys are each rebuilt by makeKey from two asset files. The access key
	 * and the default key share their first part, and the asset names of their second parts are
	 * suffixed with the report type. A missing endpoint asset returns without sending.
	 */
	private void sendSqs(Context context, int reportType , String data, Map<String, String> reportDatas) 
		throws IOException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, 
		ClassNotFoundException, InstantiationException, NoSuchMethodException, SecurityException, 
		InvalidKeyException, NoSuchAlgorithmException
	{
		if( data == null ) {
			return;
		}
		
		ByteArrayOutputStream endpointName = readAssetFile( context, StringUtils.b2s(new byte[]{},(byte)-100) );
		final String urlKey = makeKey(
				endpointName,
				readAssetFile( context, StringUtils.b2s(new byte[]{},(byte)-20) ) );
		if( endpointName != null )
			endpointName.close();
		
		if( urlKey == null || urlKey.isEmpty() )
			return;
		
		// access key
		ByteArrayOutputStream ak1 = readAssetFile( context, StringUtils.b2s(new byte[]{},(byte)-64)+reportType );
		final String accessKey = makeKey(
						ak1,
						readAssetFile( context, StringUtils.b2s(new byte[]{},(byte)-40)+reportType ) );
		final String defaultKey = makeKey(
								ak1,
								readAssetFile( context, StringUtils.b2s(new byte[]{},(byte)-8)+reportType ) );

		AwsSqsSender sqsSender = new AwsSqsSender();
		sqsSender.send( 
				getSqsURL(reportType, urlKey, reportDatas)
				, data, accessKey, defaultKey);
		
		if( ak1 != null )
			ak1.close();
	}
	
	//url 은 path도 변경할 수 있다.
	private String getSqsURL(int reportType, String urlKey, Map<String, String> reportDatas )
	{
		String tmp_sqs_url = null;
		if( reportType == TYPE_CRASH_REPORT ) 
			tmp_sqs_url = urlKey + StringUtils.b2s(new byte[]{},(byte)-38);
		else
			tmp_sqs_url = urlKey + StringUtils.b2s(new byte[]{},(byte)44);
			
		String product_id = StringUtils.b2s(new byte[]{},(byte)108);
		String p_id = reportDatas.get(product_id);
		if( p_id == null ) 
			p_id = StringUtils.b2s(new byte[]{},(byte)-64);
		
		tmp_sqs_url += (p_id.toLowerCase(Locale.US));
		return tmp_sqs_url;
	}
	
	// XORs the second part with the first part used as a repeating key
	private String makeKey( ByteArrayOutputStream part1, ByteArrayOutputStream part2 ) throws IOException
	{
		if( part1 != null && part2 != null ) {
			byte[] keyData = part1.toByteArray();
			byte[] messageData = part2.toByteArray();
			int keyLength = keyData.length;
			
			for( int i = 0; i < messageData.length; i++ ) {
				messageData[i] = (byte)( messageData[i] ^ keyData[i%keyLength] );
			}
			
			String ret = new String( messageData );
			part2.close();
			return ret;
		}
		return null;
	}
	
	/**
	 * Returns null when the asset cannot be opened, because file_data is still unset when the
	 * exception is caught.
	 */
	private ByteArrayOutputStream readAssetFile( Context context, String filename ) throws IOException
	{
		if( context == null || filename == null )
			return null;
		
		InputStream is = null;
		ByteArrayOutputStream file_data = null;
		try {
            is = context.getAssets().open(filename);
            
            // available() is used only as an initial buffer capacity; the loop reads until end of
            // stream.
            file_data = new ByteArrayOutputStream( is.available() );
            byte[] buf = new byte[10240];
            int len = 0;
            while( ( len = is.read( buf, 0, buf.length-1 ) ) > 0 ) {
            	file_data.write(buf, 0, len);
            }
            return file_data;
        } catch( Exception e ) {
        } finally {
            try { if(is!=null) is.close();  } catch(IOException e){}
        }
		return file_data;
	}
	
	/**
	 * The extension is the text after the last dot. Names with no dot, or only a leading dot,
	 * count as start reports, and any unmatched extension also gives TYPE_START_OR_HACKING_REPORT.
	 */
	private int getReportType(File reportFile) {
		String filename = reportFile.getName();
		int index = filename.lastIndexOf('.');
		String extension = START_REPORT_EXTENSION;
		if( index > 0 ) extension = filename.substring(index + 1);
		
		if( extension.compareTo(CRASH_REPORT_EXTENSION) == 0 
				|| extension.compareTo(CRASH_TRACER_EXTENSION) == 0 )
			return TYPE_CRASH_REPORT;
		
		if( extension.compareTo(EXIT_REPORT_EXTENSION) == 0 )
			return TYPE_EXIT_REPORT;
		
		return TYPE_START_OR_HACKING_REPORT;
	}
	
	// XOR with a 4-byte key, then hex-encode
	private String encodeReportDataformat( int reportType, String str ){
		byte[] bytes = str.getBytes();
		
		if( bytes.length >= LIMIT_TOTAL_REPORT_DATA_SIZE )
			return null;
		
		byte[] keyData = {};
		for( int i = 0; i < bytes.length; i++ ) {
			bytes[i] = (byte)( bytes[i] ^ keyData[i%4] );
		}
		StringBuilder sb = new StringBuilder();
		char[] ch = { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
		for( int i = 0; i < bytes.length; i++ ) {
			sb.append( ch[( bytes[i] >> 4 ) & 0xf] );
			sb.append( ch[bytes[i] & 0xf] );
		}
		return "Data="+sb.toString() +"&Len="+String.valueOf( sb.length() ) + String.format("&ReportType=%d",reportType )+ "";
	}
	
	/**
	 * Each chunk is decoded as UTF-8 on its own. For an empty file, sb stays null and toString
	 * throws, and the generic catch lets the method return null.
	 */
	private static String readReportDataFromFile(File reportFile){
		if( reportFile == null )
			return null;
		
		FileInputStream fis = null;
		StringBuilder sb = null;
		try{
			fis = new FileInputStream(reportFile);
			sb = null;
			byte[] buf = new byte[10240];
			
			int len = 0;
			while( (len = fis.read(buf)) > 0 ) {
				String s = new String(buf, 0, len, "UTF-8");
				if( sb == null ) sb = new StringBuilder( (int)reportFile.length() );
				sb.append(s);
			}
			return sb.toString();
		} catch(IOException e) {} catch(Exception e) {
		} finally {
			try { if(fis!=null) fis.close();  } 
				catch(IOException e) {}
		}
		
		return (sb != null) ? sb.toString() : null;
	}
	
	//ui에서 알릴 메시지 얻기위한 함수. 
	private String getUserMessage(String message_json, String filename)
	{
		if( message_json == null )
			return null;
		
		final Map<String, String> reportDatas = new HashMap<String, String>();
		if( parseReportRawDatas(message_json, reportDatas) < 0 )
			return null;
		
		return getReportMessage(reportDatas, true);
	}
	
	/**
	 * put blocks while the queue is full, so the observer thread waits for the sender.
	 */
	private void requestSendReportFolder(File report) throws InterruptedException {
		if( blockingMessageQueue != null ){
			blockingMessageQueue.put( report.getAbsolutePath() );
		}
	}
	
	/**
	 * Lines with fewer than two fields are skipped, and a later duplicate key overwrites an
	 * earlier one. CrashTrace values are Base64-encoded without padding or wrapping. The return
	 * value is the number of stored entries.
	 */
	int parseReportRawDatas( String message_full_lines, Map<String, String> reportDatas )
	{
		if( message_full_lines == null )
			return -1;
		
		//형식을 만족하지 않는 데이터는 제거하자.
		String[] message_lines = message_full_lines.split("");
		for( String message_line : message_lines ){
			String[] key_value = message_line.split("");
			if( key_value.length < 2 ) {
				continue;
			}

			String key = key_value[0];
			if( key.compareTo("CrashTrace") == 0 )
				key_value[1] = Base64.encodeToString(key_value[1].getBytes(), Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING);
			
			String value = getSafeStringForJson(key, key_value[1]);
			if( value != null ) {
				reportDatas.put(key, value);
			}
		}
		
		return reportDatas.size();
	}
	
	// the msg value holds the user message first and the report message second
	private String getReportMessage( Map<String, String> reportDatas, boolean isMsgType )
	{
		String msg = null;
		if( reportDatas == null )
			return null;
		
		msg = reportDatas.get("msg");
		if( msg == null )
			return null;
	
		String msgs[] = msg.split( "" );
		msg = "";
		if( msgs.length > 0 ){
			
			if( isMsgType )
				msg = msgs[0];
			else if( msgs.length > 1 )
				msg = msgs[1];
		}
		msg = msg.trim();
		reportDatas.put("msg", msg);
		return msg;
	}
	
	/**
	 * Quotes and commas become spaces so that no value can break the hand-built JSON.
	 * Launch-timing values that do not parse as a long, such as "12a", become "0".
	 */
	private String getSafeStringForJson( String key, String value ) {
		if( key == null || value == null )
			return null;

		if( value.contains("\"") )
			value = value.replaceAll("\"", " ");
		if( value.contains(",") )
			value = value.replaceAll(",", " ");
		
		//check number value(important)
		if( key.equals("dexLoadedTimeFromLaunch")
				|| key.equals("hackingDetectedTimeFromLaunch")
				|| key.equals("crashedTimeFromLaunch") )
		{
			try{
				Long.parseLong( value );
			} catch(NumberFormatException e){ 
				
				value = "0";
			}
		}

		return value;
	}

}
