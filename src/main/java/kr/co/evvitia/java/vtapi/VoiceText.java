/*
 * Wraps the native text-to-speech calls. load() initialises the runtime, creates a single API
 * handle and builds a map of installed engines keyed by lower-cased "speaker-sampling-type". Each
 * synthesis method looks up an engine in that map, loads it, binds it to the handle, applies
 * options and an optional user dictionary, then writes audio to a file or hands it in frames to a
 * listener. Buffer synthesis runs on a SynthesizeThread that shares the handle and dictionary map
 * with this object, and the caller joins it. Word and mark sync positions, reported as UTF-8 byte
 * offsets, are turned into character positions before delivery.
 */
package kr.co.evvitia.java.vtapi;

import android.annotation.TargetApi;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class VoiceText extends Jni {

	/**
	 * 0 means not loaded; load() only initialises while it is 0 and unLoad() resets it, so calling
	 * load() twice does nothing the second time.
	 */
	private long			vtapiHandle			= 0;
	/**
	 * Private and never reassigned here, so every textToBuffer* call blocks until its synthesis
	 * thread finishes.
	 */
	private boolean			vtThreadJoin		= true;
	/**
	 * Set by setLicensePath() and passed to getEngineInfoField() while the engine map is built, so
	 * it only affects engines listed by a later load().
	 */
	private String			licenseFile			= "";
	private String  		TAG 				= "VoiceText_JAVA";	
	
	/**
	 * Only the first engine found for a key is kept; findEngine() reads handles from here.
	 */
	private HashMap<String, EngineInfo>	engineInfo = new HashMap<String, EngineInfo>();
	/**
	 * Keyed by dictionary index; an entry is loaded into the engine only during a synthesis whose
	 * Options dictionary index is above 0 and matches it.
	 */
	private HashMap<Integer, UserDictInfo>	userDictInfo = new HashMap<Integer, UserDictInfo>();

	/**
	 * Returns the map field itself, so changes made by the caller affect later engine lookups.
	 */
	public HashMap<String, EngineInfo> getEngineInfo() {
		return engineInfo;
	}

	public HashMap<Integer, UserDictInfo> getUserDictInfo() {
		return userDictInfo;
	}
	
	public void setCallbackForLogFilter(int nLevel){
		setCallback4LogFilter(nLevel);
	}

	/**
	 * The return value of init() is only logged. If loadEngineInfo() throws because no engine is
	 * installed, vtapiHandle has already been set, so a later load() does not run init again.
	 */
	public void load(String szRuntimePath) throws Exception {
		
		if(vtapiHandle == 0){
			int ret = init(szRuntimePath);
			Log.i(TAG, "init() return : "+ret);
			vtapiHandle = createHandle();
			loadEngineInfo();
		}
	}

	/**
	 * Can be called when nothing is loaded: the handle release is skipped, but exit() still runs.
	 */
	public void unLoad() {
		if(vtapiHandle != 0){
			releaseHandle(vtapiHandle);
			vtapiHandle = 0;
		}
		// exit() releases the engines, so their handles are read again on the next load().
		engineInfo.clear();
		exit();
	}
	
	/**
	 * Returns the native check result for the matching engine, or -111 when eInfo is null;
	 * findEngine() throws if no engine matches.
	 */
	public int checkLicenseFile(EngineInfo eInfo, String szLicensePath) throws Exception {

		if(eInfo != null){
			Log.i(TAG, "CheckLicenseFile()"
					+" [Voice : "+eInfo.getSpeaker()+"]"
					+" [Sampleing : "+eInfo.getSampling()+"]"
					+" [Type : "+eInfo.getType()+"]"
			);

			return checkLicense(findEngine(eInfo.getSpeaker(), eInfo.getSampling(), eInfo.getType()), szLicensePath);
		}else{
			Log.e(TAG, "checkLicenseFile() EngineInfo is NULL !!!");
		}

		return -111;
	}

	/**
	 * Only records the index and path, updating an existing entry in place; nothing is loaded into
	 * an engine here.
	 */
	public void setLoadUserDict(int dictIdx, String dicPath) throws Exception {

		if(userDictInfo.containsKey(dictIdx)){
			UserDictInfo dInfo;
			dInfo = userDictInfo.get(dictIdx);
			dInfo.setPath(dicPath);
		}
		else{
			userDictInfo.put(dictIdx, new UserDictInfo(dictIdx, dicPath));
		}
	}

	public void deleteUserDict(int dictIdx) throws Exception {

		if(userDictInfo.containsKey(dictIdx)){
			userDictInfo.remove(dictIdx);
		}
	}	

	/**
	 * Example: "/data/lic" becomes "/data/lic/" (on Android, where the separator is "/"), giving
	 * licenseFile "/data/lic/verification.txt".
	 */
	public void setLicensePath(String szLicensePath){
		if (!szLicensePath.endsWith(File.separator)) {
			szLicensePath += File.separator;
		}

		licenseFile = szLicensePath + "verification.txt";
		
		setLicenseFolder(szLicensePath);
	}

	public void usingLicensekey(boolean useCdKey){	
		setCdkeyLicense(useCdKey);	
	}

	/**
	 * Same flow as textToBuffer(), but the thread also collects per-word timing and phone data for
	 * each frame and passes it to onReadBufferWithWordInfo.
	 */
	public void textToBufferWithSyncWordInfo(String text, boolean unicode, boolean ssml, int frameSize, String speaker, int sampling, String type, Options opt, int outputFormat, VoiceTextListener vtListener) throws Exception {

		long engine = findEngine(speaker, sampling, type);

		if (engine == 0) {
			throw new Exception("[VTAPI] can't find engine - " + speaker + sampling);
		}
		
		setEngineHandle(vtapiHandle, engine);
		setAttr(vtapiHandle, opt);
		
		SynthesizeThread t = new SynthesizeThread(engine, text, unicode, ssml, frameSize, outputFormat, opt.getDictidx(), true, false, vtListener);
		t.start();

		if(vtThreadJoin) {
			t.join();
		}
	}
	
	/**
	 * Unlike the other buffer methods, the options are applied before any engine is bound to the
	 * handle here; the thread binds the engine later.
	 */
	public void textToBufferWithSyncMarkInfo(String text, boolean unicode, boolean ssml, int frameSize, String speaker, int sampling, String type, Options opt, int outputFormat, VoiceTextListener vtListener) throws Exception {
		
		long engine = findEngine(speaker, sampling, type);
		
		if (engine == 0) {
			throw new Exception("[VTAPI] can't find engine - " + speaker + sampling);
		}
		
		setAttr(vtapiHandle, opt);
		
		SynthesizeThread t = new SynthesizeThread(engine, text, unicode, ssml, frameSize, outputFormat, opt.getDictidx(), false, true, vtListener);
		t.start();
		
		if(vtThreadJoin) {
			t.join();
		}
	}

	/**
	 * Frames go to onReadBuffer; when the engine returns no more buffers, a final call with a null
	 * buffer and size -1 signals the end.
	 */
	public void textToBuffer(String text, boolean unicode, boolean ssml, int frameSize, String speaker, int sampling, String type, Options opt, int outputFormat, VoiceTextListener vtListener) throws Exception {

		long engine = findEngine(speaker, sampling, type);

		if (engine == 0) {
			throw new Exception("[VTAPI] can't find engine - " + speaker + sampling);
		}
		setEngineHandle(vtapiHandle, engine);
		setAttr(vtapiHandle, opt);
		
		SynthesizeThread t = new SynthesizeThread(engine, text, unicode, ssml, frameSize, outputFormat, opt.getDictidx(), false, false, vtListener);
		t.start();

		if(vtThreadJoin) {
			t.join();
		}
	}

	/**
	 * Runs entirely on the caller's thread. The engine and any user dictionary are loaded for this
	 * call only and released before returning.
	 */
	public void textToFile(String text, boolean unicode, boolean ssml, String speaker, int sampling, String type, Options opt, String filePath, int outputFormat) throws Exception {	
		
		long engine = findEngine(speaker, sampling, type);
		
		if (engine == 0) {
			throw new Exception("[VTAPI] can't find engine - " + speaker + sampling);
		}
		
		String szTextSSML  = text;
		
		// Example: "ab<speak>hi</speak>cd" becomes "<speak>hi</speak>", since text outside the
		// speak element is cut off.
		if(ssml) {
			if(szTextSSML.contains("<speak")){
				szTextSSML = szTextSSML.substring(szTextSSML.indexOf("<speak"));
			}

			if(szTextSSML.contains("</speak>")){
				szTextSSML = szTextSSML.substring(0, szTextSSML.indexOf("</speak>") + "</speak>".length());
			}
		}
		
		int ret = loadEngine(engine);
		if (ret != 0) {
			throw new Exception("[VTAPI] loadEngine() failure with - " + getLastErrorInfo(vtapiHandle).getErrmsg() + ", Ret : " + ret);
		}
		
		ret = setEngineHandle(vtapiHandle, engine);
		if (ret != 0) {
			// The engine is released before throwing, so a failed bind does not leave it loaded.
			unloadEngine(engine);
			throw new Exception("[VTAPI] setEngineHandle() failure with - " + getLastErrorInfo(vtapiHandle).getErrmsg());
		}
		
		// A dictionary load failure is only logged and synthesis goes on without it; an index with
		// no registered entry is ignored.
		if(opt.getDictidx() > 0){
			if(userDictInfo.containsKey(opt.getDictidx())){
				UserDictInfo	dInfo = userDictInfo.get(opt.getDictidx());
				int ret2 = loadUserDict(engine, dInfo.getIdx(), dInfo.getPath());
				if(ret2 != 0){
					Log.e(TAG, "[ERROR] loadUserDict() return : "+ret2);
				}
			}
		}
		
		setAttr(vtapiHandle, opt);		
		setOutputFile(vtapiHandle, filePath, outputFormat);

		// text type: 1 = unicode, 2 = multibyte, +128 for SSML
		int result = -1;
		if(unicode) {
			result = textToFile2(vtapiHandle, szTextSSML, szTextSSML.length(), ssml ? 129 : 1);
		}
		else {
			result = textToFile(vtapiHandle, szTextSSML, szTextSSML.length(), ssml ? 130 : 2);
		}
		
		// Cleanup runs before the result is checked, so the dictionary and engine are released
		// even when synthesis failed.
		if(opt.getDictidx() > 0){
			ret = unloadUserDict(engine, opt.getDictidx());
			if(ret != 0){
				Log.e(TAG, "[ERROR] unloadUserDict() return : "+ret);
			}

		}
		
		unloadEngine(engine);

		if (result != 0) {
			throw new Exception("[VTAPI] textToFile() with - " + getLastErrorInfo(vtapiHandle).getErrmsg() + " " + result);
		}
	}

	public ErrorInfo getLastError() {
		return getLastErrorInfo(vtapiHandle);
	}

	/**
	 * Builds the same key format as loadEngineInfo(); for example "Spk", 16 and "Pro" give
	 * "spk-16-pro". It throws rather than returning 0 when the key is missing.
	 */
	private long findEngine(String voice, int sampling, String type) throws Exception {
		String key = voice + "-" + sampling + "-" + type;
		key = key.toLowerCase();

		if (engineInfo.containsKey(key)) {

			EngineInfo eInfo = engineInfo.get(key);

			return eInfo.getHandle();
		}

		throw new Exception("Can't find VT Engine(" + voice + "-" + sampling + ")");
	}

	/**
	 * Refreshes the native engine list, then follows it from the first handle to 0. Entries whose
	 * info is null are skipped, and a duplicate key keeps the earlier engine. It throws when no
	 * engine is installed at all.
	 */
	private void loadEngineInfo() throws Exception {

		int result = updateInstalledEngine();
		Log.i(TAG, "[loadEngineInfo()] updateInstalledEngine() return : " + result);

		long engine = getFirstInstalledEngine();

		if(0 == engine){
			throw new Exception("No installed VT Engine!!!");
		}

		while (engine != 0) {

			EngineInfo eInfo = getEngineInfoField(engine, licenseFile);

			if(eInfo != null) {
				eInfo.setHandle(engine);
				String key = eInfo.getSpeaker() + "-" + eInfo.getSampling() + "-" + eInfo.getType();
				key = key.toLowerCase();
				if (!engineInfo.containsKey(key)) {
					engineInfo.put(key, eInfo);
				}
			}

			engine = getNextInstalledEngine(engine);
		}
	}	

	/**
	 * Overrides the native getVersion() with a fixed string, so the native version is not
	 * reachable through this class.
	 */
	@Override
	public String getVersion(){
		return "version.unknown";
	}

	/**
	 * Captures the call's arguments; engine binding, buffering and cleanup all happen in run() on
	 * the shared vtapiHandle.
	 */
	private class SynthesizeThread extends Thread {

		private long				engine;
		private String 				text;
		private boolean 			unicode;
		private boolean 			ssmlYn	;
		private int 				frameSize;
		private int 				outputFormat;
		private VoiceTextListener	vtListener;
		private int 				userDictIdx;
		/**
		 * The shown callers set at most one of these flags; if both were true, run() would follow
		 * the word branch.
		 */
		boolean							withSyncWordInfo;
		boolean							withSyncMarkInfo;

		public SynthesizeThread(long engine, String text, boolean unicode, boolean ssmlYn, int frameSize, int outputFormat, int userDictIdx, boolean withSyncWordInfo, boolean withSyncMarkInfo, VoiceTextListener vtListener) {
			
			this.engine = engine;
			this.text = text;
			this.unicode = unicode;
			this.ssmlYn  = ssmlYn;
			this.frameSize = frameSize;
			this.outputFormat = outputFormat;
			this.userDictIdx = userDictIdx;
			this.withSyncWordInfo = withSyncWordInfo;
			this.withSyncMarkInfo = withSyncMarkInfo;
			this.vtListener   = vtListener;
		}

		/**
		 * Order matters: load the engine, bind it, load the dictionary, set the output, open the
		 * buffer, read frames, then close the buffer and unload everything. Each failure before
		 * reading unloads the engine and reports through onError.
		 */
		@Override
		public void run() {

			String szText  = text;
			
			if(engine == 0) {
				vtListener.onError("engine is null - " + getLastError().getErrmsg());
				return;
			}
			
			if (loadEngine(engine) != 0) {
				vtListener.onError("engine load failure !!! - " + getLastError().getErrmsg());
				return;
			}
			
			if (setEngineHandle(vtapiHandle, engine) != 0) {
				unloadEngine(engine);
				vtListener.onError("setEngineHandle failure !!! - " + getLastError().getErrmsg());
				return;
			}
			
			if(userDictIdx > 0){
				if(userDictInfo.containsKey(userDictIdx)){
					UserDictInfo	dInfo = userDictInfo.get(userDictIdx);
					int ret = loadUserDict(engine, dInfo.getIdx(), dInfo.getPath());
					if(ret != 0){
						Log.e(TAG, "[ERROR] loadUserDict() return : "+ret);
					}
				}
			}
			
			if (setOutputBuffer(vtapiHandle, outputFormat) != 0) {				
				unloadEngine(engine);
				vtListener.onError("setOutputBuffer failure !!! - " + getLastError().getErrmsg());
				return;
			}	
			
			// Number of characters dropped in front of "<speak"; word positions are later searched
			// in the untrimmed text starting from this offset.
			int addSize = 0;
		
			if(ssmlYn) {
				if(szText.contains("<speak")){
					addSize = szText.indexOf("<speak");
					szText = szText.substring(addSize);
				}

				if(szText.contains("</speak>")){
					szText = szText.substring(0, szText.indexOf("</speak>") + "</speak>".length());
				}			
			}

			// text type: 1 = unicode, 2 = multibyte, +128 for SSML
			int result = -1;
			if(unicode) {
				result = bufferOpen2(vtapiHandle, szText, szText.length(), ssmlYn ? 129 : 1, frameSize);
			}
			else {
				result = bufferOpen(vtapiHandle, szText, szText.length(), ssmlYn ? 130 : 2, frameSize);
			}

			if (result != 0) {				
				unloadEngine(engine);
				vtListener.onError("bufferOpen failure - " + getLastError().getErrmsg());
				return;
			}
			
			int syncResult = 0;
			List<SyncMarkInfo> markInfoList= null;
			if(withSyncMarkInfo){
				markInfoList = new ArrayList<SyncMarkInfo>();
			}
			
			// Ends either when no buffer info is returned, which first sends the end signal with
			// size -1, or when a frame has no data, which ends without that signal.
			while (true) {
				
				BufferInfo info = getBufferSync(vtapiHandle);
				if(info == null){
					if(withSyncWordInfo){
						vtListener.onReadBufferWithWordInfo(null, -1, null);
					} else if(withSyncMarkInfo){
						vtListener.onReadBufferWithMarkInfo(null, -1, null);
					}
					else{
						vtListener.onReadBuffer(null, -1);
					}
					break;
				}

				syncResult = info.getSize();

				if (syncResult > 0 && vtListener != null) {
					
					if(withSyncWordInfo){
						// for word information
						List<SyncWordInfo> wordList = new ArrayList<SyncWordInfo>();
						SyncPhoneInfo				vtPhoneInfo;
						SyncWordInfo				vtWordInfo;
						SyncWordInfo				vtWordInfo2;
						// For each word in this frame, its byte range becomes text; entries with
						// the same range are merged with their lengths summed. A phone list is
						// attached only to a word with a non-zero end the first time it is seen.
						for (int i = 0; i < getWordCount(info.getSynchandle()); i++) {
							vtWordInfo = getWordInfo(info.getSynchandle(), i);
							vtWordInfo = findWord(szText, vtWordInfo);
							vtWordInfo2 = addSyncWordInfo(szText, wordList, vtWordInfo);		
							if(vtWordInfo2.getEndPosInText() > 0) {
								if(vtWordInfo2.getPhoneList() == null) {
									vtWordInfo2.setPhoneList(new ArrayList<SyncPhoneInfo>());
									for(int j = 0; j < getPhoneCount(info.getSynchandle(), i); j++) {
										vtPhoneInfo = getPhoneInfo(info.getSynchandle(), i, j);
										addSyncPhoneInfo(vtWordInfo2.getPhoneList(), vtPhoneInfo);
									}
								}
							}		
						}
						
						// Byte offsets are replaced by character positions. Example: with text "hi
						// there", the word "there" and a start of 2, " there".indexOf gives 1, so
						// the word spans 3 to 8, and the next search starts at 8.
						int cumulativeLength = addSize;
						Iterator<SyncWordInfo> iterator = wordList.iterator();
						
						while( iterator.hasNext() ) { 
							SyncWordInfo wInfo = iterator.next();
							// Skips the search once the running position passes the end of the
							// text, where substring would throw.
							if(text.length() >= cumulativeLength)
								fixWordPosition(text, wInfo, cumulativeLength);
							cumulativeLength = wInfo.getEndPosInText(); 
						} 
						
						vtListener.onReadBufferWithWordInfo(info.getBuffer(), info.getSize(), wordList);
					}
					else if (withSyncMarkInfo) {
						// for mark information
						for (int i = 0; i < getMarkCount(vtapiHandle); i++) {														
							SyncMarkInfo eMarkInfo = getMarkInfo(vtapiHandle, i);
											
							boolean bFindMarkInfo = false;
							for(SyncMarkInfo mInfo : markInfoList) {
								if(mInfo.getIndex() == eMarkInfo.getIndex()) {
									bFindMarkInfo = true;
									break;
								}
							}																							
						
							// Each mark's byte offset is converted once, when it is first added.
							if(bFindMarkInfo == false) {
								markInfoList.add(fixMarkPosition(szText, eMarkInfo));
							}							
						}
						
						vtListener.onReadBufferWithMarkInfo(info.getBuffer(), info.getSize(), markInfoList);
					}
					else{
						vtListener.onReadBuffer(info.getBuffer(), info.getSize());
					}
				}

				if (syncResult <= 0) {
					break;
				}
			}
			// The dictionary is unloaded only if its index is still registered at this point; the
			// engine is always unloaded.
			bufferClose(vtapiHandle);
			
			if(userDictIdx > 0){
				if(userDictInfo.containsKey(userDictIdx)){
					int ret = unloadUserDict(engine, userDictIdx);
					if(ret != 0){
						Log.e(TAG, "[ERROR] unloadUserDict() return : "+ret);
					}
				}
			}

			unloadEngine(engine);
		}
		/** pronunciation infomation**/
		private SyncPhoneInfo addSyncPhoneInfo(List<SyncPhoneInfo> list, SyncPhoneInfo info) {
			
			boolean foundItem = false;
			for (SyncPhoneInfo eInfo : list) {
				if(eInfo.getIndex() == info.getIndex()) {											
					foundItem = true;
					if(info.getLength() != eInfo.getLength()){
						list.set(eInfo.getIndex(), info);
					}
					break;
				}		
			}			

			if(foundItem == false) {
				list.add(info);
			}

			return info;
		}
		
		/**
		 * Returns the existing entry when merged, otherwise appends and returns the new one, so
		 * the caller always gets the object held in the list.
		 */
		private SyncWordInfo addSyncWordInfo(String szText, List<SyncWordInfo> list, SyncWordInfo info) {

			SyncWordInfo mInfo = mergeWordInfo(szText, list, info);
			if(mInfo == null) {
				list.add(info);
				mInfo = info;
			}
			return mInfo;
		}
		
		/**
		 * Example: an existing word with length 10 and a new one with the same start and end bytes
		 * and length 6 give a single entry of length 16.
		 */
		private SyncWordInfo mergeWordInfo(String szText, List<SyncWordInfo> list, SyncWordInfo info) {

			SyncWordInfo mInfo = null;

			for (SyncWordInfo eInfo : list) {					
				if(eInfo.getStartPosInText() == info.getStartPosInText() && eInfo.getEndPosInText() == info.getEndPosInText()) {	
					// merge word info
					mInfo = eInfo;						
					mInfo.setLength(eInfo.getLength() + info.getLength());
					break;
				}
			}

			return mInfo;
		}
		
		// Converts the mark's UTF-8 byte offset into a character offset.
		@TargetApi(9) 
		private SyncMarkInfo fixMarkPosition(String szText, SyncMarkInfo eInfo) {
			String newText;
			try {
				byte[] sourceText = szText.getBytes("utf-8");
				byte[] newSourceText = new byte[eInfo.getPosInText()];
				System.arraycopy(sourceText, 0, newSourceText, 0, eInfo.getPosInText()); 
				newText = new String(newSourceText, Charset.forName("UTF-8"));
			
				eInfo.setPosInText(newText.length());
			}catch (UnsupportedEncodingException e) {
				
			}
			return eInfo;
		}
		

		// Extracts the word text from the UTF-8 byte range reported by the engine.
		@TargetApi(9) 
		private SyncWordInfo findWord(String szText, SyncWordInfo eInfo) {
			String newText;
			try {
				byte[] sourceText = szText.getBytes("utf-8");
				int msLength = eInfo.getEndPosInText()-eInfo.getStartPosInText()+( ((eInfo.getEndPosInText() == 0) && (eInfo.getStartPosInText() == 0)) ?  0 :  +1 );
				byte[] newSourceText = new byte[msLength];
				System.arraycopy(sourceText, eInfo.getStartPosInText(), newSourceText, 0, msLength); 
				newText = new String(newSourceText, Charset.forName("UTF-8"));
				eInfo.setWord(newText.trim());		
				eInfo.setLength(eInfo.getLength()*2);
			}catch (UnsupportedEncodingException e) {
				
			}
			return eInfo;
		}
		
		/**
		 * Searches the word from nLastPos and keeps nLastPos as the start when it is not found.
		 * Words whose end is 0 get the range 0 to 0.
		 */
		private SyncWordInfo fixWordPosition(String szText, SyncWordInfo info, int nLastPos) {
			if(info.getEndPosInText() > 0) {
				int nWordPos = szText.substring(nLastPos).indexOf(info.getWord());
				if(nWordPos != -1)
					nLastPos += nWordPos;
				info.setStartPosInText(nLastPos);
				info.setEndPosInText(nLastPos + info.getWord().length());
			}
			else {
				info.setStartPosInText(0);
				info.setEndPosInText(0);
			}
			return info;
		}
	}
}
