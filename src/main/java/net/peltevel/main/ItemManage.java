/*
 * Holds configurable item definitions in one shared instance: added items grouped by class, hidden
 * item keys, and web-item parameters keyed by numeric id. getItemsFromDefinition clears these and
 * loads XML, either from a local cache file when the stored revision matches or from the server.
 * doFetchAction parses the XML and fills the maps from the first two rows. It also saves a fetched
 * copy together with its revision and then tells the CallbackListener. Separately, list
 * configurations are cached by type.
 */
package net.peltevel.main;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.MyApplication;
import net.peltevel.common.XmlParser;
import net.peltevel.common.def.ListConfig;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.eo.ItemClassDefine;

public class ItemManage implements HttpFetchAction {
    /**
     * Used as a set: each hidden key maps to itself.
     */
    private HashMap<String, String> hideItems;
    /**
     * Items of classes that have no name, keyed by class id; each row is {name, drawable id as
     * text, value}.
     */
    private HashMap<String, ArrayList<String[]>> addItems;
    private static final ItemManage instance = new ItemManage();
    private CallbackListener mCallbackListener = null;
    /**
     * Non-null only while a network fetch is in progress; doFetchAction uses it to tell fetched
     * data, which it caches, from data read out of the cache file.
     */
    private HttpFetch httpFetch = null;
    private String revision = null;  //记录当前文件定义的版本号，与本地文件一致时使用缓存，不一致时重新拉取，将kv数据写入文件
    /**
     * Named classes that have at least one item, in first-seen order.
     */
    private ArrayList<ItemClassDefine> addClass;
    private HashMap<String, ListConfig> listsConfig = null;
    private HashMap<Integer,ArrayList<String>> itemInfo; //跳转到H5时需要传递的参数：名称，url，特殊项

    private ItemManage() {
    }

    public void setCallbackListener(CallbackListener listener) {
        mCallbackListener = listener;
    }

    public static ItemManage getInstance() {
        return instance;
    }

    /**
     * Each entry is comma-separated and starts with a class id. Five or more fields make an item:
     * value, name, icon suffix, address, and an optional flag. Two to four fields give the class
     * its name. For example, "c,7,Mail,mail,/m.html" adds {"Mail", id of drawable h_mail, "7"}
     * under class c and maps 7 to ["Mail","m.html"].
     */
    public void initAddItems(String[] data) {
        if (data == null || data.length == 0) return;
        if (addItems == null) addItems = new HashMap<String, ArrayList<String[]>>();
        if (itemInfo == null) itemInfo=new HashMap<>();
        HashMap<String,ItemClassDefine> classHas=new HashMap<>();
        ArrayList<Object> classSort=new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            String[] tmp = data[i].split(",");
            ItemClassDefine classDefine=classHas.get(tmp[0]);
            if(classDefine==null){
                classDefine=new ItemClassDefine();
                classDefine.setClassId(tmp[0]);
                classSort.add(classDefine);
                classDefine.setItems(new ArrayList<String[]>());
                classHas.put(tmp[0],classDefine);
            }
            if (tmp.length >= 5) {
                String value=tmp[1];
                String[] oneLine = {tmp[2],
                        "" + MyApplication.getContext().getResources().getIdentifier("h_" + tmp[3], "drawable", "net.peltevel")
                ,value};
                classDefine.getItems().add(oneLine);
                String address = tmp[4];
                ArrayList<String> parameter=new ArrayList<>();
                parameter.add(tmp[2]);
                if (address.charAt(0) == '/') address = address.substring(1);
                parameter.add(address);
                if (tmp.length > 5) {
                    parameter.add(tmp[5]);
                }
                // Only a numeric value above 0 gets web parameters; entries with other values are
                // still listed as items.
                try {
                    int id = Integer.parseInt(value);
                    if (id > 0) {
                        itemInfo.put(id, parameter);
                    }
                }catch (Exception e){}
            }else if(tmp.length>=2){
                classDefine.setClassName(tmp[1]);
            }
        }
        // Classes without a name go into addItems under their id, replacing any earlier entry;
        // named classes are kept only if they have items.
        for (int i = 0; i < classSort.size(); i++) {
            ItemClassDefine define=(ItemClassDefine) classSort.get(i);
            if (define.getClassName() == null) { //无层级名称
                if (addItems == null) addItems = new HashMap<String, ArrayList<String[]>>();
                ArrayList<String[]> tmpItems=define.getItems();
                addItems.put(define.getClassId(), tmpItems);
            } else if (define.getItems()!=null && define.getItems().size() > 0) { //有效分层
                if (addClass == null) addClass = new ArrayList<>();
                addClass.add(define);
            }
        }
    }

    public void initHiddenItems(String[] data) {
        if (data == null || data.length == 0) return;
        if (hideItems == null) hideItems = new HashMap<String, String>();
        // Adds to the existing hidden set; duplicate keys collapse into one.
        for (int i = 0; i < data.length; i++) {
            String key = data[i];
            hideItems.put(key, key);
        }
    }

    //当hideItems里存在这个值时，返回false
    public boolean isShow(String key) {
        if (hideItems == null || hideItems.size() == 0 || hideItems.get(key) == null) return true;
        return false;
    }

    //获取指定卡片下的定制图标
    public ArrayList<String[]> getAddItems(String type) {
        // Returns null when nothing was added or the type is unknown.
        if (addItems == null || addItems.size() == 0) return null;
        return addItems.get(type);
    }

    public ArrayList<ItemClassDefine> getAddClass(){
        return addClass;
    }

    //获取H5应用集成的参数：名称，地址，特殊标识
    public ArrayList<String> getWebParamter(int code){
        if(itemInfo==null) return null;
        return itemInfo.get(code);
    }

    /**
     * Directory for the cache file, always ending in "itemsDef/" below the app's external files
     * directory.
     */
    private String getFilePath(){
        String filePath= MyApplication.getContext().getExternalFilesDir(null).getAbsolutePath();
        if(!filePath.endsWith(File.separator)) {
            filePath+=File.separator;
        }
        return filePath+"itemsDef/";
    }

    /**
     * revision must be non-null. The maps are cleared first, so callers see empty data until
     * doFetchAction refills them. A missing, unreadable or empty cache file falls through to a
     * network fetch, and the new revision is stored only after a fetch succeeds.
     */
    public void getItemsFromDefinition(String revision) {
        if (addItems != null) {
            addItems.clear();

        }
        if (hideItems != null) {
            hideItems.clear();
        }
        if(addClass!=null){
            addClass.clear();
        }
        if(itemInfo!=null){
            itemInfo.clear();
        }
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("peltevel", 0);
        // Revision of the cache file written by the last successful fetch, or empty when there is
        // none.
        String spRev=sp.getString("_itemRevision_","");
        if (revision.equals(spRev)) {
            String filePath=getFilePath();
            File fe=new File(filePath);
            if(fe.exists()){
                String fileName=filePath+"itemsData";
                try{
                    FileInputStream inputStream = new FileInputStream(fileName);
                    String content;
                    try {
                        content = readContent(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    if(content.length()>0) {
                        // Cached content goes through the same parser. Unless a fetch is still
                        // running, httpFetch is null here, so nothing is written back.
                        doFetchAction(1,0,content);
                        return;
                    }
                }catch (Exception e){
                }
            }
        }

        this.revision = revision;
        httpFetch = new HttpFetch("fetch/iteminfoxml.jsp", this, 1);
        httpFetch.setNotUserHandler(true);
        httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
        httpFetch.startTask();
    }

    /**
     * Reads the stream to its end in 8 KB chunks and decodes it with the platform default charset,
     * the same one used to encode the file on write.
     */
    private String readContent(InputStream inputStream)throws Exception{
        ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
        byte[] buff=new byte[1024*8];
        int ret=0;
        while((ret=inputStream.read(buff))!=-1){
            outputStream.write(buff,0,ret);
        }
        return outputStream.toString();
    }

    /**
     * Parses the XML into rows: row 0 feeds initAddItems, and row 1, if present, feeds
     * initHiddenItems. A transport error reports false, and an empty result reports true without
     * caching. A parse exception ends the fetch, so nothing is cached, but the listener still
     * receives true.
     */
    @Override
    public void doFetchAction(int requestId, int errorCode, String data) {
        if (errorCode != 0) {
            if (httpFetch != null) {
                httpFetch.endTask();
                httpFetch = null;
            }
            if (mCallbackListener != null) {
                mCallbackListener.callback(false);
            }
            return;
        }
        try {
            ArrayList<String[]> result = XmlParser.readXmlData(data);
            if (result.size() == 0) {
                if (httpFetch != null) {
                    httpFetch.endTask();
                    httpFetch = null;
                }
                if (mCallbackListener != null) {
                    mCallbackListener.callback(true);
                }
                return;
            }

            this.initAddItems(result.get(0));
            if (result.size() > 1) {
                this.initHiddenItems(result.get(1));
            }
        }catch (Exception e){
            e.printStackTrace();
            if (httpFetch != null) {
                httpFetch.endTask();
                httpFetch = null;
            }
        }
        //从本地缓存读取时不需要再写入
        if (httpFetch != null) {
            String path=getFilePath();
            File f=new File(path);
            if(!f.exists()){
                f.mkdirs();
            }
            String fileName=path+"itemsData";
            // Fetched data is written whole, then its revision is saved with a synchronous commit;
            // a failed file write is ignored.
            try {
                FileOutputStream outputStream = new FileOutputStream(fileName);
                try {
                    outputStream.write(data.getBytes());
                } finally {
                    outputStream.close();
                }
            }catch (Exception e){
            }

            SharedPreferences sp = MyApplication.getContext().getSharedPreferences("peltevel", 0);
            SharedPreferences.Editor editor = sp.edit();
            // This revision was stored when the fetch started.
            editor.putString("_itemRevision_", revision);
            editor.commit();

            httpFetch.endTask();
            httpFetch = null;
        }
        if (mCallbackListener != null) {
            mCallbackListener.callback(true);
        }
    }

    //缓存列表信息，用于避免重复拉取纵向树选组织时的数组。
    public void cacheListConfig(String type, ListConfig result) {
        // Replaces any config already cached for the type.
        if (listsConfig == null) listsConfig = new HashMap<String, ListConfig>();
        listsConfig.put(type, result);
    }

    public void removeListConfig(String type) {
        if (listsConfig != null) {
            listsConfig.remove(type);
        }
    }

    public ListConfig getListConfig(String type) {
        if (listsConfig == null) return null;
        return listsConfig.get(type);
    }


    public interface CallbackListener {
        void callback(boolean result);
    }
}
