/*
 * Runs an HTTP GET for a URL and reports the outcome to a DataListener. getData wraps the listener
 * and a type code in a new DataHolder and hands it to HttpUtils.httpGet. The holder's onPostGet
 * override receives the HttpResponse, keeps the body in mData for DONOT_PARSE_DATA, and then calls
 * onDataReady or onNoData.
 */
package com.lorririx.download;

import com.lorririx.entity.HttpResponse;
import com.lorririx.https.HttpListener;
import com.lorririx.https.HttpUtils;
import com.lorririx.utils.StringUtils;

/**
 *
 * @description 数据提供者
 *
 */
public class DataProvider {
    
    public final static int DONOT_PARSE_DATA = 0; // 不解析返回的http数据
    private static DataProvider mInstance = null;
    
    private DataProvider() {
    }
    
    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static DataProvider getInstance() {
        if (mInstance == null) {
            synchronized (DataProvider.class) {
                if (mInstance == null) {
                    mInstance = new DataProvider();
                }
            }
        }
        
        return mInstance;
    }
    
    /**
     * 请求数据
     * 
     * @param url
     *            请求的url
     * @param listener
     *            返回监听
     * @param type 
     * 			  数据类型
     * 
     * */
    public void getData(String url, DataListener listener, int type) {
        // A new holder per call keeps each request's listener, type and mData apart.
        DataHolder holder = new DataHolder(listener, type);
        HttpUtils.httpGet(url, holder);
    }
    
    public interface DataListener {
        void onDataReady(DataHolder holder);
        
        void onNoData(int status);
    }
    
    public class DataHolder extends HttpListener {
        private DataListener mListener = null;
        public String mData;
        public int mType; // 0:不解析返回的http数据

        public DataHolder(DataListener listener, int type) {
            mListener = listener;
            mType = type;
        }
        
    	@Override
    	protected void onPostGet(HttpResponse httpResponse) {
            if (httpResponse == null) {
                if (mListener != null)
                    mListener.onDataReady(DataHolder.this);
            } else {
                String data = httpResponse.getResponseBody();
                if (mType == DONOT_PARSE_DATA) {
                	mData = data;
                }

                // A non-empty body goes to onDataReady; an empty one goes to onNoData with the
                // response code.
                if (mListener != null) {
                    if (!StringUtils.isEmpty(data))
                        mListener.onDataReady(DataHolder.this);
                    else
                        mListener.onNoData(httpResponse.getResponseCode());
                }
                
            }
    	}
    }

}
