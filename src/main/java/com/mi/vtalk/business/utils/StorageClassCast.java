/*
 * Converts between maps and JSON text. hashMapToJson writes a map's entries as a brace-wrapped
 * string with single-quoted keys and values. JsonObject2HashMap and JsonArray2HashMap call each
 * other to walk nested objects and arrays, and collect every keyed leaf whose key and value both
 * parse as long into one flat map supplied by the caller. Parent keys and nesting are lost, and a
 * later leaf with the same numeric key overwrites an earlier one.
 */
package com.mi.vtalk.business.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将java中的类转变成 json串或者 json对象组
 * <p/>
 * 上述的工具已经实现了hashmap to json串
 * <p/>
 * 下面要实现json object组 到hashmap的转化
 */


public class StorageClassCast {

    /**
     * Returns null for a null or empty map. Otherwise each entry becomes 'key':'value' through
     * toString, with no escaping, in the map's iteration order. For example, {1=2, 3=4} gives
     * {'1':'2','3':'4'}.
     */
    public static String hashMapToJson(HashMap table) {
        String jsonTabe = null;
        String jsonTempArrayName = "{";//json串的格式 花括号{ } 分分隔内部类型号抽象一个holder:['a':'b']
        //遍历map
        if ( table == null || table.size() == 0 ) {
            return jsonTabe; // 当前table为空
        } else {
            for (Iterator it = table.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next(); // 遍历table map
                jsonTempArrayName += ("'" + e.getKey().toString() + "'" + ":");
                jsonTempArrayName += ("'" + e.getValue().toString() + "'" + ",");
            }
        }
        //去掉最后一个逗号,
        if ( jsonTempArrayName.lastIndexOf(",") > 0 ) {
            jsonTempArrayName = jsonTempArrayName.substring(0, jsonTempArrayName.lastIndexOf(","));
            jsonTempArrayName = jsonTempArrayName + "}";
            jsonTabe = jsonTempArrayName;
        }

        return jsonTabe;
    }



    /**
     * A JSONException on one key is printed and the loop moves on, so one bad entry does not stop
     * the rest from being collected.
     */
    public static void JsonObject2HashMap(JSONObject jsonobj, HashMap<Long,Long> table) {
        if ( jsonobj != null ) {
            Iterator<String> it = jsonobj.keys();
            while ( it.hasNext() ) {
                try {
                    String key2 = it.next();
                    //意思是json表中套json表
                    if ( jsonobj.get(key2) instanceof JSONObject ) {
                        JSONObject json2 = (JSONObject) jsonobj.get(key2);
                        JsonObject2HashMap(json2,table);
                    //如果是jsonArray中套着json
                    } else if ( jsonobj.get(key2) instanceof JSONArray ) {
                        JSONArray json2 = (JSONArray) jsonobj.get(key2);
                        JsonArray2HashMap(json2,table);
                    }  else {
                        // Leaf values are converted to String. The pair goes in only if both key and
                        // value parse as long.
                        contactJsonToHashMap(key2, String.valueOf(jsonobj.get(key2)),table);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Array elements that are neither objects nor arrays are ignored, because they have no key to
     * pair with. Only their nested objects contribute entries.
     */
    public static void JsonArray2HashMap(JSONArray jsonArray, HashMap<Long,Long> table) {

        if ( jsonArray != null ) {

            for (int kk = 0; kk < jsonArray.length(); kk++) {
                try {
                    //如果是jsonobject表中套着jsonArray
                    if ( jsonArray.get(kk) instanceof JSONObject ) {
                        JSONObject jsonObject1 = (JSONObject) jsonArray.get(kk);
                        JsonObject2HashMap(jsonObject1, table);

                    } else if ( jsonArray.get(kk) instanceof JSONArray ) {
                        //如果是jsonAarray表中套着jsonAarray
                        JSONArray jsonObject2 = (JSONArray) jsonArray.get(kk);
                        JsonArray2HashMap( jsonObject2, table);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Any parse failure is swallowed and the pair dropped, for example a key "abc" or a
     * JSONObject.NULL leaf turned into "null". A null table also throws inside the try and is
     * swallowed, so nothing is added.
     */
    public static void contactJsonToHashMap ( String key2, String value2,HashMap<Long,Long> table) {
        try {
            table.put(Long.parseLong(key2), Long.parseLong(value2));
        } catch(Exception e) {
        }
    }


}
