/*
 * Base for per-type restorers driven by FileImporter: init gets the context and file path, then
 * importFile runs, then onEnd or onFailure follows its result. Subclasses report progress through
 * the public callback and check apk names against the list from setApkFileNames.
 */
package com.letv.euitransfer.receive.imports;

import android.content.Context;

import java.util.ArrayList;

public abstract class Importer {

    public CallBack callBack;
    private ArrayList<String> apkFileNames = new ArrayList<String>();

    public void setCallBack(CallBack callBack) {  
        this.callBack = callBack;  
    }

    public abstract void init(Context context, String... arg);
    
    public abstract boolean importFile();

    public abstract void onEnd();
    
    public abstract void onFailure();

    public static interface CallBack {
        public void onProgressUpdate(String type, String message);
    }

    public void setApkFileNames(ArrayList<String> names){
    	this.apkFileNames = names;
    }
    
    public boolean isContainApkFile(String name){
    	return this.apkFileNames.contains(name);
    }
    
}
