/*
 * Static helpers for local files and remote timestamps, with no fields and so no state shared
 * between calls. isUpdateAvailable compares a URL's Last-Modified time with a local file's
 * modification time to decide whether a fresh download is due. deleteDirectory clears a file or
 * directory tree depth-first. UnZipFile unpacks an archive into an output directory and skips any
 * entry whose resolved path lands outside that directory. Each method can be called on its own, in
 * any order.
 */
package jp.co.elbelia.sanseidoapp.File;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileManager {

    //URLから最終更新時間を取得
    public static long getLastModified(String pathStr) throws IOException{
        //URLの作成
        URL url = new URL(pathStr);
        //URL先のデータへ接続
        URLConnection connection = url.openConnection();
        //更新日を返す
        long lastModified = connection.getLastModified();
        // Only HTTP connections offer disconnect; other schemes are left as they are.
        if(connection instanceof HttpURLConnection){
            ((HttpURLConnection) connection).disconnect();
        }
        return lastModified;
    }

    //更新が必要か判定
    public static boolean isUpdateAvailable(String pathStr,String localPath) throws IOException{
        //サーバーの更新時間を取得
        long serverTime = getLastModified(pathStr);
        //ローカルの更新時間を取得
        long localTime = new File(localPath).lastModified();
        //比較
        return serverTime > localTime;//サーバーの方が大きい=新しいときtrue
    }

    //ファイル・ディレクトリの存在確認
    public static boolean exsists(String fplStr){
        File fileToTest = new File(fplStr);
        if(fileToTest.exists()){
            return true;
        }
        return false;
    }

    //ヒトまとまりのファイル・ディレクトリ群を削除(ディレクトリは中身から空にする)
    public static void deleteDirectory(String localPath)throws Exception {
        recursiveDeleteFile(new File(localPath));
    }

    /**
     * Removes children before their parent, because File.delete cannot remove a directory that
     * still has contents.
     */
    private static void recursiveDeleteFile(File f)throws Exception{
        if (!f.exists()) {
            return;
        }
        if (f.isDirectory())
        {
            File[] children = f.listFiles();
            // listFiles returns null when the directory cannot be read, and then only the
            // directory itself is tried.
            if(children!=null){
                for (File child : children)
                {
                    recursiveDeleteFile(child);
                }
            }
        }
        f.delete();
    }

    //展開先ディレクトリの内側を指しているか判定
    private static boolean isInsideDirectory(File dir, File target) throws IOException{
        // The trailing separator stops a sibling with a shared prefix from matching: with dir
        // /data/out, /data/out2/x does not start with /data/out/ and is rejected.
        String dirPath = dir.getCanonicalPath() + File.separator;
        // Canonical paths resolve "..", so an entry named ../a.txt ends up outside the output
        // directory and is refused.
        return target.getCanonicalPath().startsWith(dirPath);
    }

    //ZIP展開
    public static void UnZipFile(String _ZipPath,String _outPutPath) throws IOException{
        FileOutputStream fos=null;
        FileInputStream fin = null;
        ZipInputStream zin = null;
        try {
            File outD=new File(_outPutPath);
            //出力ディレクトリ作成
            //既に存在した場合、mkdirs()は何もしない
            outD.mkdirs();
            fin = new FileInputStream(_ZipPath);
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            // getNextEntry returns null after the last entry, which ends the loop.
            while ((ze = zin.getNextEntry()) != null) {
                //ディレクトリの場合
                if(ze.isDirectory()){
                    String dirName=ze.getName();
                    File subD=new File(outD, dirName);
                    //mkdirs()は既に存在する場合何もしない、サブディレクトリを生成可能
                    if(isInsideDirectory(outD, subD)){
                        subD.mkdirs();
                    }
                }
                //ファイルの場合
                else{
                    //ファイルパス
                    String fileName=ze.getName();
                    //出力先の作成
                    File outF=new File(outD, fileName);
                    //展開先の外を指すエントリは無視する
                    if(!isInsideDirectory(outD, outF)){
                        zin.closeEntry();
                        continue;
                    }
                    // A file entry can come before any entry for its directory, and
                    // FileOutputStream fails when the parent directory does not exist.
                    outF.getParentFile().mkdirs();//なぜか先にファイルの存在するディレクトリを生成しておかないとエラー
                    fos=new FileOutputStream(outF);
                    byte[] buff = new byte[1024]; int size; int offset = 0;
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((size = zin.read(buff)) > 0) {
                        fos.write(buff, offset, size);
                    }
                    fos.close();
                }
                zin.closeEntry();
            }
            fin.close();
        }catch (Exception e){
            // Any failure ends the extraction and is passed on, so callers can tell a partial
            // extraction from a complete one.
            Log.e("Exception",e.toString());
            throw e;
        }finally {
            if(zin!=null){
                try {
                    zin.close();
                }catch (Exception e) {
                }
            }
            if(fin!=null){
                try {
                    fin.close();
                }catch (Exception e) {
                }
            }
            if(fos!=null){
                try {
                    fos.close();
                }catch (Exception e)  {
                }
            }
        }
    }


}
