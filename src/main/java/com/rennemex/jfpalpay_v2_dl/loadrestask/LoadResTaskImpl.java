/*
 * Loads a plugin resource package and reads device descriptions from configuration. loadResFile
 * runs on a background thread. There checkVersion compares the shared static version with the
 * configured one. Unless they match, the bundled zip asset is copied into the op_tempzip directory
 * and unzipToOpp unpacks its .bin, .jar, .so and .apk entries into the opp directory, pulling
 * armeabi libraries out of any apk. getDevices and getNfcDevice parse configuration strings into
 * DLBean objects and keep them in ObjectCache; both read the context that loadResFile stores, so
 * it must be called first.
 */
package com.rennemex.jfpalpay_v2_dl.loadrestask;

import android.content.Context;

import com.rennemex.jfpalpay_v2_dl.core.AssetCopier;
import com.rennemex.jfpalpay_v2_dl.core.PluginTaskBase;
import com.rennemex.jfpalpay_v2_dl.util.DLLog;
import com.rennemex.jfpalpay_v2_dl.util.ObjectCache;
import com.rennemex.jfpalpay_v2_dl.bean.DLBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LoadResTaskImpl extends PluginTaskBase {
    /**
     * Set only by loadResFile; getDevices and getNfcDevice dereference it, so calling them earlier
     * ends in a caught NullPointerException.
     */
    private Context context;
    /**
     * Static, so every instance shares it; checkVersion overwrites it and the failure path in
     * loadResFile restores it.
     */
    private static String version="1.0.0";
    /**
     * Returns the swipe devices, from the cache when present. The configuration value is split on
     * "/" into records and each record on "&", with the first three fields forming one bean;
     * "a&b&c/d&e&f" gives two beans. Empty records, as from a trailing slash, are skipped.
     */
    public List<DLBean> getDevices(){
        List<DLBean> devices=null;
        try{
            /**从缓存中读取*/
            devices=(List<DLBean>)ObjectCache.getInstance().get("FLAG:deviceObject");

            if(devices!=null) return devices;
            // Assigned before parsing, so an exception below returns this list with whatever was
            // parsed so far and leaves it out of the cache.
            devices = new ArrayList<DLBean>();

            String devicesStr=loadConfigs(context.getApplicationContext(),"FLAG:deviceObject");
            String[] deviceArray=devicesStr.split("/");
            for(String deviceStr:deviceArray){
                if(deviceStr==null||deviceStr.length()<=0) continue;
                DLLog.log("获取配置文件里的属性:%s", deviceStr);
                String[] kv=deviceStr.split("&");
                // A record with fewer than three fields throws here and stops parsing; fields past
                // the third are ignored.
                devices.add(new DLBean(kv[0],kv[1],kv[2],"swipe"));
            }
            /**保存到缓存*/
            ObjectCache.getInstance().put("FLAG:deviceObject",devices);

        }catch(Exception e){
            e.printStackTrace();
        }

        return devices;
    }

    /**
     * Parses a single "&"-separated record into an nfc-type bean and caches it. On any failure,
     * including a record with fewer than three fields, null is returned and nothing is cached.
     */
    public DLBean getNfcDevice(){
        DLBean dl=null;
        try {
            dl=(DLBean)ObjectCache.getInstance().get("FLAG:nfcObject");
            if(dl!=null) return dl;

            String nfcStr=loadConfigs(context,"FLAG:nfcObject");
            String[] nfcKV=nfcStr.split("&");
            dl=new DLBean(nfcKV[0],nfcKV[1],nfcKV[2],"nfc");
            ObjectCache.getInstance().put("FLAG:nfcObject", dl);
        }catch(Exception e){
            e.printStackTrace();
        }

        return dl;
    }


    /**
     * Copies each .so whose path contains "lib/armeabi" into outputDir under its bare file name,
     * so a later entry with the same name replaces an earlier one. Errors are printed, then thrown
     * on so that the load fails.
     */
    private  void apkHasSOWithWriteToDir(File apkFile,String outputDir){
        try{
            String apkPath=apkFile.getAbsolutePath();
            if(apkPath.length()>0){
                ZipFile fzip = new ZipFile(apkPath);
                Enumeration<? extends ZipEntry> en = fzip.entries();
                ZipEntry ze = null;
                while (en.hasMoreElements()) {
                    ze = en.nextElement();
                    if (ze.isDirectory()) {

                    } else {
                        String soPath=ze.getName();
                        if(soPath.endsWith(".so")&&soPath.contains("lib/armeabi")){
                            DLLog.log("The .so fileName:%s.",soPath);
                            String soName=soPath.substring(soPath.lastIndexOf("/")+1);
                            File soFile=new File(outputDir,soName);
                            writeToDir(fzip,ze,soFile);
                        }
                    }
                }
                fzip.close();
            }

        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * The version check, copy and unpack run on a new thread, so the listener is called on that
     * thread rather than the caller's, with true, or with false and an error message.
     */
    public void loadResFile(final Context context,final LoadResListener listener){
        this.context=context;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Captured before checkVersion can replace the static version, so the catch block
                // can put it back.
                String loadedVersion=version;
                try{
                    boolean isCopied=false;
                    // Copying is skipped only for "0" (equal versions). Both "-1" (config missing,
                    // unparseable or newer) and "-2" (config older) leave isCopied false.
                    String upResult=checkVersion(context,version);
                    if("0".equals(upResult))
                        isCopied=true;
                    else if("-1".equals(upResult))
                        isCopied=false;
                    else if("-2".equals(upResult))
                        isCopied=false;

                    if(!isCopied){
                        // Hands AssetCopier the asset name and the op_tempzip directory path;
                        // unzipToOpp then unpacks the first file found in that directory.
                        AssetCopier.copy(context,
                                "testzip.zip",context.getDir("op_tempzip", Context.MODE_PRIVATE).getAbsolutePath(),"testzip.zip");
                        /**解压资源包*/
                        unzipToOpp(context);
                    }
                    listener.onHasComplete(true, "");
                }catch(Exception e){
                    // The copy did not finish, so the next load compares against the old version.
                    version=loadedVersion;
                    listener.onHasComplete(false,"error:加载资源包错误.");
                }
            }
        }).start();
    }

    /**
     * Compares versions as integers after dropping the dots. With local "1.0.0" (100), config
     * "1.0.0" gives "0", "0.9.0" (90) gives "-2", and "1.1.0" (110) throws and gives "-1". An
     * empty or non-numeric config value also ends in "-1".
     */
    private final String checkVersion(Context context,String localVersion){
        try{
            String versionStr=loadConfigs(context,"FLAG:version");
            if(!"".equals(versionStr))
            {
                int configVersion=Integer.parseInt(versionStr.replace(".",""));
                // Replaces the shared static version with the config value, so later loads compare
                // against it once loadResFile has finished the copy.
                version=versionStr;
                if(Integer.parseInt(localVersion.replace(".",""))==configVersion)
                    return "0";
                else if(Integer.parseInt(localVersion.replace(".",""))>configVersion)
                    return "-2";
                else
                    throw new Exception("Need update all.");
            }else{
                throw new Exception("Need update all.");
            }

        }catch(Exception e){
            return "-1";
        }
    }

    /**
     * Streams one zip entry into outFile, overwriting it. The buffer is sized by available(),
     * falling back to 1024 bytes when that reports zero or less. All four streams are closed even
     * if copying fails.
     */
    private void writeToDir(ZipFile fzip,ZipEntry ze,File outFile) throws IOException{
        InputStream is=fzip.getInputStream(ze);
        FileOutputStream fos=new FileOutputStream(outFile);
        BufferedInputStream bis=new BufferedInputStream(is);
        BufferedOutputStream bos=new BufferedOutputStream(fos);
        int bufSize=bis.available()<=0?1024:bis.available();
        byte[] buf=new byte[bufSize];
        int len;
        try{
            while((len=bis.read(buf,0,bufSize))!=-1){
                bos.write(buf,0,len);
            }
            bos.flush();
        }finally{
            bos.close();
            bis.close();
            fos.close();
            is.close();
        }
    }


    /**
     * 解压op_tempzip目录下的资源包到opp目录
     */
    protected void unzipToOpp(Context context) throws Exception{

        File opTemppath=context.getDir("op_tempzip", Context.MODE_PRIVATE);

        File filepath = new File(opTemppath.getAbsolutePath());

        if (filepath==null||!filepath.exists()){
            throw  new Exception("加载资源出错!");
        }

        File[] childFiles = filepath.listFiles();


        // Only the first listed file is unpacked, and File.listFiles gives no ordering guarantee,
        // so the directory should hold just the copied zip.
        if(childFiles.length>0){
            File childFile=childFiles[0];

            // Anything other than a .zip as that first file aborts the load through the listener's
            // failure path.
            if(childFile==null||!childFile.getName().endsWith(".zip"))
                throw  new Exception("更新文件错!");

            ZipFile fzip = new ZipFile(childFile.getAbsoluteFile());
            Enumeration<? extends ZipEntry> en = fzip.entries();
            ZipEntry ze = null;
            while (en.hasMoreElements()) {
                ze = en.nextElement();
                if (ze.isDirectory()) {

                } else {
                    String fileName = ze.getName();
                    // The base name drops any directory part, so entries land flat in opp and a
                    // later entry with the same name overwrites an earlier one; "res/plugin.apk"
                    // becomes "plugin.apk".
                    String sofileName=fileName.substring(fileName.lastIndexOf(File.separator)+1);
                    String outputDir=context.getDir("opp", Context.MODE_PRIVATE).getAbsolutePath();

                    if(fileName!=null&&fileName.length()>0){
                        // The extension comes from the last dot of the full name and needs at
                        // least one character after it, so "readme" and "data." are skipped
                        // without a log line.
                        int dotIdx=fileName.lastIndexOf('.');
                        if(dotIdx>-1&&dotIdx<(fileName.length()-1)){
                            String ext=fileName.substring(dotIdx);
                            if(sofileName.length()<=0||sofileName.startsWith(".")||sofileName.startsWith("_")){
                                DLLog.log("未知格式类型:%s,不处理.",sofileName);
                                continue;
                            }
                            if(ext.equals(".bin")){
                                File soFile=new File(outputDir,sofileName);
                                writeToDir(fzip,ze,soFile);
                            }else if(ext.equals(".jar")){
                                File soFile=new File(outputDir,sofileName);
                                writeToDir(fzip,ze,soFile);
                            }else if(ext.equals(".apk")){
                                // The apk is written first because apkHasSOWithWriteToDir reopens
                                // it from disk. A RuntimeException from that step ends the unpack
                                // and reports failure.
                                File soFile=new File(outputDir,sofileName);
                                writeToDir(fzip,ze,soFile);
                                /**apk文件，需要从apk里获取出.so*/
                                apkHasSOWithWriteToDir(soFile,outputDir);
                            }else if(ext.equals(".so")){
                                File soFile=new File(outputDir,sofileName);
                                writeToDir(fzip,ze,soFile);
                            }else{
                                DLLog.log("未知格式类型,不处理.");
                            }
                        }

                    }
                }
            }
            fzip.close();
        }

        // Removes the temporary files before the directory, since File.delete on a directory
        // succeeds only once it is empty.
        for(int f=0;f<childFiles.length;f++){
            childFiles[f].delete();
        }
        filepath.delete();
    }


}
