/*
 * Downloads a JSON setup document over HTTPS on a background thread and parses it into nested
 * setup objects: a header with search and cart, a key, a service, an override, and data holding
 * countries and their locales. parseAppData reads each top-level section in turn and hands it to a
 * per-section parse method. Every parse step writes its exception message into one shared
 * VSetupError and leaves its own section null. Building the search, cart or header objects also
 * sets static action-prefix strings, which findActionInRequest later matches against request URIs.
 * The parsed result is kept in a static field read by the static getters, and a second thread then
 * fetches country flag images into the app's files directory.
 */
package com.talraren.prodotti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Retrieve data and configuration of TALRAREN_APP
 * 
 */
public class TalrarenAppData {
	
	/**
	 * 
	 * URL App Setup
	 * 
	 */
	private final static String TALRAREN_APP_SETUP_URL = "https://www.vendor.example/it/it/service/app/app-setup";
	
	/**
	 * 
	 * Talraren action url openURL("appvimar://native/[ACTION]")
	 * 
	 */
	private final static String TALRAREN_ACTION_URL = "appvimar://native/";

	/**
	 * 
	 * Callback interface
	 * 
	 */
	public interface TalrarenAppDataCallBack {
		/**
		 * Runs on the main thread. appData is null when the download or the JSON parse failed.
		 * strError holds the last exception message recorded, which is null after a non-200
		 * response and may be non-null alongside a usable appData when only one section failed.
		 */
		public void didLoadAppDataCb(final TalrarenAppData appData, final String strError);
	}
	
	/**
	 * 
	 * Error
	 * 
	 */	
	private static class VSetupError {
		/**
		 * Every parse step and the download write here, so a later failure overwrites an earlier
		 * message and only the last one reaches the callback.
		 */
		private String			m_error = null;
	}
	
	/**
	 * 
	 * Header
	 * 
	 */
	public static class VSetupSearch {
		/**
		 * Holds the "runSearch" script text, which getSearchMethodSign returns.
		 */
		private String		m_search = null;
		private String		m_action = null;
		private boolean		m_active = true;

		/**
		 * A non-empty action also overwrites the static gActionSearch with TALRAREN_ACTION_URL
		 * plus the action, so findActionInRequest matches the newest parsed value. An empty or
		 * null action leaves any earlier prefix in place.
		 */
		private VSetupSearch(final String search, final String action, final boolean active) {
			m_search = search;
			m_action = action;
			m_active = active;
						
			if(m_action!=null && !m_action.isEmpty()) {
				gActionSearch = TALRAREN_ACTION_URL+m_action;
			}
		}
		
		public final String search() {
			return m_search;
		}

		public final String action() {
			return m_action;
		}

		public boolean active() {
			return m_active;
		}		
	}

	public static class VSetupCart {
		/**
		 * Filled from "updateCartNum" by parseCart, while m_open comes from "dropCart".
		 */
		private String		m_action = null;
		private String		m_open = null;
		private boolean		m_active = true;

		/**
		 * A non-empty action (the "updateCartNum" value) sets gActionCart to TALRAREN_ACTION_URL
		 * plus that value, replacing any earlier cart prefix.
		 */
		private VSetupCart(final String action, final String open, boolean active) {
			m_action = action;
			m_open = open;
			m_active = active;
						
			if(m_action!=null && !m_action.isEmpty()) {
				gActionCart = TALRAREN_ACTION_URL+m_action;
			}
		}
		
		public final String open() {
			return m_open;
		}

		public final String action() {
			return m_action;
		}

		public boolean active() {
			return m_active;
		}
	}

	public static class VSetupHeader {
		private VSetupSearch	m_search = null;
		private VSetupCart		m_cart = null;
		private String			m_logoUrl = null;
		private String			m_action = null;
		private boolean			m_active = true;

		/**
		 * search and cart may be null here if their own parse failed while the header's other keys
		 * were present. A non-empty action sets gActionHeader the same way the search and cart
		 * constructors set theirs.
		 */
		private VSetupHeader(final String action, final String logoUrl, final VSetupSearch search, final VSetupCart cart, final boolean active) {
			m_action = action;
			m_logoUrl = logoUrl;

			m_search = search;
			m_cart = cart;

			m_active = active;
			
			if(m_action!=null && !m_action.isEmpty()) {
				gActionHeader = TALRAREN_ACTION_URL+m_action;
			}
		}

		public VSetupSearch search() {
			return m_search;
		}

		public VSetupCart cart() {
			return m_cart;
		}

		public final String logoUrl() {
			return m_logoUrl;
		}

		public final String action() {
			return m_action;
		}

		public boolean active() {
			return m_active;
		}		
	}

	public static class VSetupKey {
		private String		m_uid = null;
		private String		m_keyValue = null;
		private boolean		m_active = true;

		private VSetupKey(final String uid, final String key, final boolean active) {
			m_uid = uid;
			m_keyValue = key;
			m_active = active;
		}
		
		public final String uid() {
			return m_uid;
		}

		public final String keyValue() {
			return m_keyValue;
		}

		public boolean active() {
			return m_active;
		}		
	}

	public static class VSetupService {
		private String		m_url = null;
		private boolean		m_active = true;

		private VSetupService(final String url, boolean active) {
			m_url = url;
			m_active = active;
		}
		
		public final String url() {
			return m_url;
		}

		public boolean active() {
			return m_active;
		}		
	}

	public static class VSetupOverride {
		private String		m_url = null;
		private boolean		m_active = true;

		private VSetupOverride(final String url, boolean active) {
			m_url = url;
			m_active = active;
		}
		
		public final String url() {
			return m_url;
		}

		public boolean active() {
			return m_active;
		}		
	}

	public static class VSetupLocale {
		private String		m_code = null;
		private String		m_url = null;

		private VSetupLocale(final String code, final String url) {
			m_code = code;
			m_url = url;
		}
		
		public final String code() {
			return m_code;
		}

		public final String url() {
			return m_url;
		}
	}
	
	/**
	 * Countries are sorted by this ordering in parseData, and the selection indexes below refer to
	 * positions in that sorted list.
	 */
	public static class VSetupCountry implements Comparable<VSetupCountry> {
		private String					m_country = null;
		private String					m_name = null;
		private String					m_iconFlagUrl = null;
		/**
		 * Stays null until retrieveFlagWithBaseUrl posts a decoded bitmap to the main looper. Code
		 * on the main thread sees the bitmap only after that post has run.
		 */
		private Bitmap					m_iconFlag = null;
		private String					m_defaultLocale = null;
		private ArrayList<VSetupLocale>	m_languages = null;

		private VSetupCountry(final String country, final String name, final String flag, final String locale, final ArrayList<VSetupLocale> languages) {			
			m_country = country;
			m_name = name;
			m_iconFlagUrl = flag;
			m_defaultLocale = locale;
			m_languages = languages;
		}
		
	    @Override
	    public int compareTo(VSetupCountry other) {
	        // Case-insensitive comparison of country codes, so "de" sorts before "IT". m_country
	        // comes from a JSON key, so it is non-null for parsed countries.
	        return this.m_country.compareToIgnoreCase(other.m_country);
	    }

		public final String country() {
			return m_country;
		}

		public final String name() {
			return m_name;
		}
		
		public final String iconFlagUrl() {
			return m_iconFlagUrl;
		}

		public final Bitmap iconFlag() {
			return m_iconFlag;
		}

		public final String defaultLocale() {
			return m_defaultLocale;
		}
		
		public final ArrayList<VSetupLocale> languages() {
			return m_languages;
		}
		
		/**
		 * Paths are joined by plain concatenation with no separator added, so source and dest must
		 * already end with one. The dest directory tree is created first, and any failure is only
		 * logged under "tag".
		 */
		private void copyFile(final String source, final String file, final String dest) {
			try {
				File savefileparent = new File(dest);
				if(!savefileparent.exists()) {
					savefileparent.mkdirs();
				}
				
		        InputStream input = new FileInputStream(source+file);
		        OutputStream output = new FileOutputStream(dest+file);
	
		        int bufferSize = 1024;
		        byte[] buffer = new byte[bufferSize];
		 
		        int length;
		        while ((length = input.read(buffer)) != -1) {
		            output.write(buffer, 0, length);
		        }
		        
		        input.close();
		        output.flush();
		        output.close();
	
		    } catch (FileNotFoundException e) {
		    	Log.e("tag",e.getMessage());		    	
		    } catch (Exception e) {
		        Log.e("tag",e.getMessage());
		    }

		}
				
		// Loads the flag from the local cache, otherwise downloads it and stores it there
		private void retrieveFlagWithBaseUrl(final String baseUrl) {
			
		// Without a base URL or a files directory there is neither a download address nor a cache
		// location, so the flag stays null.
		if(baseUrl==null || baseUrl.isEmpty())
			return;
		if(gAppFilesDir==null || gAppFilesDir.isEmpty())
			return;
			

		// The cache file is named after the display name, so "Italia" maps to
		// <filesDir>/Italia.png. Two countries with the same name share one cached file.
		final String	filedest = gAppFilesDir+"/"+m_name+".png";
		// decodeFile yields null when the file is missing or not a decodable image, and that falls
		// through to the download.
		final Bitmap 	bmp = BitmapFactory.decodeFile(filedest);
		if(bmp!=null) {
			
			// The field is assigned through the main looper so m_iconFlag is written on the UI
			// thread, not on this worker thread.
			Handler handler = new Handler(Looper.getMainLooper());
			 
			handler.post(new Runnable(){
			 
			    @Override
			    public void run(){
			    	m_iconFlag = bmp;
			    }
			 
			});

			return;
		}
		
			URL myFileUrl;
	        try {
	            myFileUrl = new URL(baseUrl+m_iconFlagUrl);

				HttpsURLConnection conn = (HttpsURLConnection)myFileUrl.openConnection();
	            conn.setUseCaches(false);                		
	            conn.setReadTimeout(10000 /* milliseconds */);
	            conn.setConnectTimeout(15000 /* milliseconds */);
	            conn.connect();	          	            
	  	          
	            InputStream input = new BufferedInputStream(myFileUrl.openStream(), 8192);
	            // The download is written straight to the cache path, so the next call finds it at
	            // the decodeFile check and skips the network.
	            OutputStream output = new FileOutputStream(filedest);
	  
	            byte data[] = new byte[8192];
	  	          
	            int count;
	  	          
	            while ((count = input.read(data)) != -1) {
	                output.write(data, 0, count);
	            }
	            
	            output.flush();
	            output.close();
	            input.close();
	            
	            // Decoding again from disk checks that the downloaded bytes form an image. If they
	            // don't, m_iconFlag stays null and the next call downloads again, because the
	            // cached file still fails to decode.
	            final Bitmap bmpnew = BitmapFactory.decodeFile(filedest);
	            if(bmpnew!=null) {
					Handler handler = new Handler(Looper.getMainLooper());
					 
					handler.post(new Runnable(){
					 
					    @Override
					    public void run(){
					    	m_iconFlag = bmpnew;
					    }
					 
					});

	            }
	            
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
	}
	
	public static class VSetupData {
		private String		m_baseUrl = null;
		private String		m_locale = null;
		/**
		 * Package-visible so the static lookups read it directly. It is sorted by country code
		 * when non-empty.
		 */
		ArrayList<VSetupCountry>	m_countries = null;

		private VSetupData(final String baseUrl, final String locale, final ArrayList<VSetupCountry> countries) {
			m_baseUrl = baseUrl;
			m_locale = locale;			
			m_countries = countries;
		}
		
		public final String baseUrl() {
			return m_baseUrl;
		}

		public final String locale() {
			return m_locale;
		}
		
		public ArrayList<VSetupCountry> countries() {
			return m_countries;
		}
	}
	
	/**
	 * Result of findActionInRequest. NONE covers an empty URI and a URI that matches no stored
	 * prefix.
	 */
	public enum VJS_ACTION {
		VJS_ACTION_NONE,
		VJS_ACTION_HEADER,
		VJS_ACTION_SEARCH,
		VJS_ACTION_CART
	}

	/**
	 * Output holder for findActionInRequest. params is written only on a match whose URI splits
	 * into more than two colon tokens, and otherwise keeps its previous value.
	 */
	public static class RequestParams {
		public String[]	params = null;
	}

	/**
	 * Captured once from the first non-null context. Flags are not fetched while it is null or
	 * empty.
	 */
	private static String	gAppFilesDir = null;
	/**
	 * The success callback is posted only when this is null or differs from the downloaded text.
	 */
	private static String	gJSONStr = null;
	
	/**
	 * The three action prefixes are written by the header, search and cart constructors and read
	 * by findActionInRequest. Each stays null until a setup with that action has been parsed.
	 */
	private static String 	gActionHeader = null;
	private static String 	gActionSearch = null;
	private static String 	gActionCart = null;

	/**
	 * Each section field is null when its section failed to parse, or when an earlier missing
	 * section stopped parseAppData before reaching it.
	 */
	private VSetupHeader	m_header = null;
	private VSetupKey		m_key = null;
	private VSetupService	m_service = null;
	private VSetupOverride	m_override = null;
	private VSetupData		m_setupData = null;
		
	public final VSetupHeader header() {
		return m_header;
	}
	
	public final VSetupKey key() {
		return m_key;
	}

	public final VSetupService service() {
		return m_service;
	}

	public final VSetupOverride override() {
		return m_override;
	}

	public final VSetupData setupData() {
		return m_setupData;
	}
	
	/**
	 * Needs a "js" object holding "runSearch" and "dropSearch", plus "active" on the search object
	 * itself. Any missing key makes the method return null and records the message.
	 */
	private static VSetupSearch parseSearch(final JSONObject jsearch, final VSetupError err) {
		if(jsearch==null)
			return null;
		
		VSetupSearch newsearch = null;
		
		try {
			// JS
			final JSONObject		jsearchjs = jsearch.getJSONObject("js");
			final String			js_search = jsearchjs.getString("runSearch");
			// ACTION
			final String			action = jsearchjs.getString("dropSearch");
			// ACTIVE
			final boolean active = jsearch.getBoolean("active");
			// CREATE SEARCH OBJECT
			newsearch = new VSetupSearch(js_search, action, active);
		} catch (Exception e) {
			err.m_error = e.getLocalizedMessage();
			e.printStackTrace();
		}

		return newsearch;
	}

	private static VSetupCart parseCart(final JSONObject jcart, final VSetupError err) {
		if(jcart==null)
			return null;
		
		VSetupCart	newcart = null;
		
		try {
			// JS
			final JSONObject		jcartjs = jcart.getJSONObject("js");
			final String			js_update = jcartjs.getString("updateCartNum");
			// OPEN
			final String			open = jcartjs.getString("dropCart");
			// ACTIVE
			final boolean active = jcart.getBoolean("active");
			// CREATE CART OBJECT
			newcart = new VSetupCart(js_update, open, active);
		} catch (Exception e) {
			err.m_error = e.getLocalizedMessage();
			e.printStackTrace();
		}
		
		return newcart;
	}

	/**
	 * A missing "search" or "cart" object throws here and the whole header becomes null. If either
	 * object is present but malformed, its parser returns null and the header is still built.
	 */
	private static VSetupHeader parseHeader(final JSONObject jheader, final VSetupError err) {
		if(jheader==null)
			return null;
		
		VSetupHeader	newheader = null;
		
		try {
			final JSONObject		jheaderjs = jheader.getJSONObject("js");
			final String			action = jheaderjs.getString("dropHeader");
			
			final JSONObject		jheaderLogo = jheader.getJSONObject("logo");
			final String			logoUrl = jheaderLogo.getString("url");
			
			final JSONObject		jheaderSearch = jheader.getJSONObject("search");
			final VSetupSearch		search = parseSearch(jheaderSearch,err);

			final JSONObject		jheaderCart = jheader.getJSONObject("cart");
			final VSetupCart		cart = parseCart(jheaderCart,err);
			
			final boolean 			active = jheader.getBoolean("active");
			
			newheader = new VSetupHeader(action, logoUrl, search, cart, active);
		} catch (Exception e) {
			err.m_error = e.getLocalizedMessage();
			e.printStackTrace();
		}
		
		return newheader;
	}

	/**
	 * The JSON "id" becomes uid and "value" becomes keyValue.
	 */
	private static VSetupKey parseKey(final JSONObject jkey, final VSetupError err) {
		if(jkey==null)
			return null;
		
		VSetupKey		newkey = null;

		try {			
			final String uid = jkey.getString("id");
			final String value = jkey.getString("value");
			final boolean active = jkey.getBoolean("active");
			
		    newkey = new VSetupKey(uid, value, active);
		} catch (Exception e) {
			err.m_error = e.getLocalizedMessage();
			e.printStackTrace();
		}
		
		return newkey;
	}

	private static VSetupService parseService(final JSONObject jservice, final VSetupError err) {
		if(jservice==null)
			return null;
		
		VSetupService	newservice = null;

		try {
			final String			service_url = jservice.getString("url");
			final boolean			service_active = jservice.getBoolean("active");
			
			newservice = new VSetupService(service_url, service_active);
		} catch (Exception e) {
			err.m_error = e.getLocalizedMessage();
			e.printStackTrace();
		}
		
		return newservice;
	}

	private static VSetupOverride parseOverride(final JSONObject joverride, final VSetupError err) {
		if(joverride==null)
			return null;
		
		VSetupOverride	newoverride = null;

		try {
			final String		override_url = joverride.getString("url");
			final boolean		override_active = joverride.getBoolean("active");
			
			newoverride = new VSetupOverride(override_url, override_active);
		} catch (Exception e) {
			err.m_error = e.getLocalizedMessage();
			e.printStackTrace();
		}
		
		return newoverride;
	}

	// Each key is a locale code, each value the relative url for that locale
	private static ArrayList<VSetupLocale> parseLanguages(final JSONObject jlanguages, final VSetupError err) {
		if(jlanguages==null)
			return null;
		
		ArrayList<VSetupLocale>	languages = new ArrayList<VSetupLocale>();

		try {
			Iterator<?> keys = jlanguages.keys();

			while( keys.hasNext() ) {
	            String key = (String)keys.next();
	            
	            String val = jlanguages.getString(key);
	            if(val!=null && !val.isEmpty()) {
					languages.add(new VSetupLocale(key, val));
	            }
		    }
		}  catch (Exception e) {
			err.m_error = e.getLocalizedMessage();
			e.printStackTrace();
		}
		
		return languages;
	}
	
	/**
	 * Needs "baseUrl", "country" (stored as the locale) and a "countries" object. Without any of
	 * these the whole data block is null.
	 */
	private static VSetupData parseData(final JSONObject jdata, final VSetupError err) {
		if(jdata==null)
			return null;
		
		VSetupData	newdata = null;

		try {
			final String 	baseUrl = jdata.getString("baseUrl");
			final String 	locale = jdata.getString("country");		
			
			final JSONObject jcountries = jdata.getJSONObject("countries");
			
			ArrayList<VSetupCountry> countries = new ArrayList<VSetupCountry>();
			
			Iterator<?> keys = jcountries.keys();

			while( keys.hasNext() ) {
	            String country = (String)keys.next();
					
				// A malformed country is skipped without failing the whole data block
				try {
					JSONObject jcountry = jcountries.getJSONObject(country);
		    	 	    	
		    		if(jcountry==null)
		    			continue;		    		
		    		
		    		String name 		= jcountry.getString("name");
		    		String flag 	 	= jcountry.getString("flag");
		    		String defaultLocale = jcountry.getString("language");
		    		// A missing "languages" object throws and skips this country without recording
		    		// an error. Errors inside parseLanguages are recorded but still keep the
		    		// country.
		    		ArrayList<VSetupLocale> languages = parseLanguages(jcountry.getJSONObject("languages"),err);

		    		countries.add(new VSetupCountry(country, name, flag, defaultLocale, languages));		    				
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }

			// Sorting puts countries in order by code, which is the order the selection indexes
			// use.
			if(!countries.isEmpty()) {
				Collections.sort(countries);	    
			}
		    
		    newdata = new VSetupData(baseUrl, locale, countries);
		} catch (Exception e) {
			err.m_error = e.getLocalizedMessage();
			e.printStackTrace();
		}
		
		return newdata;
	}

	/**
	 * Sections are read in the order header, key, service, override, data. A missing section
	 * throws and the remaining ones are skipped, yet the partly filled object is still returned.
	 * For example, with no "service", header and key are set and service, override and data stay
	 * null.
	 */
	private static TalrarenAppData parseAppData(final String jsonstr, final VSetupError err) {
		if(jsonstr==null || jsonstr.isEmpty())
			return null;
		
		TalrarenAppData newappdata = null;

		try {
			JSONObject root = new JSONObject(jsonstr);

			newappdata = new TalrarenAppData();

			final JSONObject jheader 	= root.getJSONObject("header");
			newappdata.m_header = parseHeader(jheader, err);

			final JSONObject jkey 		= root.getJSONObject("key");
			newappdata.m_key = parseKey(jkey, err);

			final JSONObject jservice 	= root.getJSONObject("service");
			newappdata.m_service = parseService(jservice, err);

			final JSONObject joverride 	= root.getJSONObject("override");
			newappdata.m_override = parseOverride(joverride, err);

			final JSONObject jdata 		= root.getJSONObject("data");
			newappdata.m_setupData = parseData(jdata, err);
		} catch (Exception e) {
			err.m_error = e.getLocalizedMessage();
			e.printStackTrace();
		}		

		return newappdata;
	}
	
	/**
	 * Downloads and parses the setup on a background thread, then reports the result
	 * on the main thread.
	 */
	public static void retrieveAppData(final Context context, final TalrarenAppDataCallBack appDataCB) {
		// A null context returns without invoking the callback at all.
		if(context==null)
			return;
		
		if(gAppFilesDir==null) {
			gAppFilesDir = context.getFilesDir().getAbsolutePath();
		}

		Thread thread = new Thread(new Runnable() {
		      public void run() {
	      	    final VSetupError err = new VSetupError(); 
	      	  
      			// Null after a non-200 response or an exception, and empty for an empty body. Both
      			// cases report failure through the callback.
      			String json = TalrarenAppData.getJSONFromServer(TALRAREN_APP_SETUP_URL, err);
      			if(json==null || json.isEmpty()) {
					
  					if(appDataCB!=null) {
  						// Callbacks go through the context's main looper, so the callback always
  						// runs on the UI thread.
  						Handler handler = new Handler(context.getMainLooper());
  						 
  						handler.post(new Runnable(){
  						        
  						    @Override
  						    public void run(){
  						    	appDataCB.didLoadAppDataCb(null, err.m_error);
							}
  						 
  						});
                	}
	      			
  					return;
                }
            	
      			final TalrarenAppData appdata = TalrarenAppData.parseAppData(json, err);
      			// Null here only when the text does not parse as a JSON object. The callback then
      			// gets a null appData and the parse error.
      			if(appdata==null) {
  					if(appDataCB!=null) {
  						new Handler(context.getMainLooper()).post(new Runnable(){
  						    @Override
  						    public void run(){
  						    	appDataCB.didLoadAppDataCb(null, err.m_error);
							}
  						});
                	}
                	return;
                }
      			
      			// The new data is published before flags are fetched and before the callback, so
      			// the static getters return it from this point on.
      			gAppData = appdata;
      			
				final VSetupData	t_data =  appdata.setupData();
				if(t_data!=null) {
					final String t_base_url = t_data.baseUrl();
					if(t_base_url!=null && !t_base_url.isEmpty()) {
						
						final ArrayList<VSetupCountry> countries = t_data.countries();
						if(countries!=null && !countries.isEmpty()) {
							// Flags load one country after another on their own thread. The
							// callback below can run before any flag has arrived, so the UI has to
							// read iconFlag again later.
							Thread threadIcons = new Thread(new Runnable() {
								 public void run() {
									 for(int i=0;i<countries.size();i++) {
										 countries.get(i).retrieveFlagWithBaseUrl(t_base_url);
									 }
								 }
					        });

							threadIcons.start();
						}
					}
				}

				// On success err.m_error can still hold a message from a failed section while
				// gAppData is non-null.
				if(appDataCB!=null && (gJSONStr==null || !gJSONStr.equals(json))) {
					Handler handler = new Handler(context.getMainLooper());
					 
					handler.post(new Runnable(){
					        
					    @Override
					    public void run(){
					    	appDataCB.didLoadAppDataCb(gAppData, err.m_error);
						}
					 
					});
            	}
		 }
      });
        
	  thread.start();
	}
	
	public static TalrarenAppData getData() {
		return gAppData;
	}
	
	public static String getUrlForCountry(final String c, final String l) {
		if(TalrarenAppData.gAppData==null)
			return null;
		
		if(TalrarenAppData.gAppData.m_override!=null && TalrarenAppData.gAppData.m_override.m_active) {
			return TalrarenAppData.gAppData.m_override.m_url;
		}
		
		final VSetupData data = TalrarenAppData.gAppData.m_setupData;
		if(data==null || data.m_baseUrl==null || data.m_baseUrl.isEmpty())
			return null;
		if(c==null || c.isEmpty() || data.m_countries==null)
			return null;
		
		final String countryLC = c.toLowerCase();
		VSetupCountry found_country = null;
	    for(int i=0; i<data.m_countries.size(); i++) {
	    	final VSetupCountry country = data.m_countries.get(i);
	    	if(countryLC.equals(country.m_country.toLowerCase())) {
	    		found_country = country;
	    		break;
	    	}
	    }
	
		if(found_country==null || found_country.m_languages==null || found_country.m_languages.isEmpty()) {
			return null;
		}
		
		final String locale;
		if(l==null) {
			// The default locale is used without lowercasing, so it matches a code only when it is
			// already lowercase. Otherwise the first language is used.
			locale = found_country.m_defaultLocale;
		} else {
			locale = l.toLowerCase();
		}
		
		String url = null;
		
		// Reached only when l is null and the country has no default locale stored.
		if(locale==null) { // GET FIRST AVAILABLE
			url = found_country.m_languages.get(0).m_url;
		} else {
			for(int j=0; j<found_country.m_languages.size(); j++) {
				final VSetupLocale vlocale = found_country.m_languages.get(j);
				if(locale.equals(vlocale.m_code.toLowerCase())) {
					url = vlocale.m_url;
					break;
				}
			}
			
			if(url==null) {
				url = found_country.m_languages.get(0).m_url;				
			}
		}

		if(url!=null) {
			url = data.m_baseUrl+url;
		}

		return url;
	}	
	
	public static String getUrlLogoHome() {
		if(TalrarenAppData.gAppData==null || TalrarenAppData.gAppData.m_header==null)
			return null;

		return TalrarenAppData.gAppData.m_header.m_logoUrl;
	}
	
	/**
	 * Prefixes are tried in the order header, search, cart, and the first that starts the URI
	 * wins, even if a later prefix is longer. Params are the colon tokens after the second:
	 * TALRAREN_ACTION_URL+"x:a:b" splits into the scheme, "//native/x", "a" and "b", leaving
	 * ["a","b"].
	 */
	public static VJS_ACTION findActionInRequest(final String uri, final RequestParams params) {
		if(uri==null || uri.isEmpty())
			return VJS_ACTION.VJS_ACTION_NONE;
		
		if(gActionHeader!=null && !gActionHeader.isEmpty()) {
			if(uri.indexOf(gActionHeader)==0) {
				if(params!=null) {
					final String[] tok = uri.split(":");
					if(tok!=null && tok.length>2) {
						params.params = Arrays.copyOfRange(tok, 2, tok.length);
					}
				}

				return VJS_ACTION.VJS_ACTION_HEADER;
			}
		}

        if(gActionSearch!=null && !gActionSearch.isEmpty()) {
			if(uri.indexOf(gActionSearch)==0) {
				if(params!=null) {
					final String[] tok = uri.split(":");
					if(tok!=null && tok.length>2) {
						params.params = Arrays.copyOfRange(tok, 2, tok.length);
					}
				}

				return VJS_ACTION.VJS_ACTION_SEARCH;
			}
        }
        
        if(gActionCart!=null && !gActionCart.isEmpty()) {
			if(uri.indexOf(gActionCart)==0) {
				if(params!=null) {
					final String[] tok = uri.split(":");
					if(tok!=null && tok.length>2) {
						params.params = Arrays.copyOfRange(tok, 2, tok.length);
					}
				}

				return VJS_ACTION.VJS_ACTION_CART;
			}
        }

		return VJS_ACTION.VJS_ACTION_NONE;
	}

	public static String getCartMethodSign() {
		if(TalrarenAppData.gAppData==null || TalrarenAppData.gAppData.m_header==null || TalrarenAppData.gAppData.m_header.m_cart==null)
			return null;

		return TalrarenAppData.gAppData.m_header.m_cart.m_open;
	}

	public static String getSearchMethodSign() {
		if(TalrarenAppData.gAppData==null || TalrarenAppData.gAppData.m_header==null || TalrarenAppData.gAppData.m_header.m_search==null)
			return null;

		return TalrarenAppData.gAppData.m_header.m_search.m_search;
	}
	
	/**
	 * Before any data loads, or without a header, the header counts as active. The cart and search
	 * getters below do the same.
	 */
	public static boolean getHeaderActive() {
		if(TalrarenAppData.gAppData==null || TalrarenAppData.gAppData.m_header==null)
			return true;

		return TalrarenAppData.gAppData.m_header.m_active;
	}

	public static boolean getCartActive() {
		if(TalrarenAppData.gAppData==null || TalrarenAppData.gAppData.m_header==null || TalrarenAppData.gAppData.m_header.m_cart==null)
			return true;
		
		return TalrarenAppData.gAppData.m_header.m_cart.m_active;
	}

	public static boolean getSearchActive() {
		if(TalrarenAppData.gAppData==null || TalrarenAppData.gAppData.m_header==null || TalrarenAppData.gAppData.m_header.m_search==null)
			return true;
		
		return TalrarenAppData.gAppData.m_header.m_search.m_active;
	}

	/**
	 * -1 means no country is selected. Setting accepts any value, and getCountryForIndex checks
	 * the range when the index is read.
	 */
	private static int	gSelectedCountryIndex = -1;
	public static int getSelectedCountryIndex() {
		return gSelectedCountryIndex;
	}
	public static void setSelectedCountryIndex(final int ci) {
		gSelectedCountryIndex = ci;
	}
	
	/**
	 * An index into the selected country's language list. Changing the country index does not
	 * reset it.
	 */
	private static int	gSelectedLocaleIndex = -1;
	public static int getSelectedLocaleIndex() {
		return gSelectedLocaleIndex;
	}
	public static void setSelectedLocaleIndex(final int li) {
		gSelectedLocaleIndex = li;
	}
	
	public static VSetupCountry getCountryForIndex(final int ci) {
		if(ci<0 || TalrarenAppData.gAppData==null || TalrarenAppData.gAppData.m_setupData==null || TalrarenAppData.gAppData.m_setupData.m_countries==null)
			return null;
		if(ci >= TalrarenAppData.gAppData.m_setupData.m_countries.size())
			return null;
		
		return TalrarenAppData.gAppData.m_setupData.m_countries.get(ci);
	}
	
	public static VSetupLocale getLocaleForCountry(final VSetupCountry country, final int li) {
		if(country==null || li<0 || country.m_languages==null)
			return null;
		
		if(li >= country.m_languages.size())
			return null;
		
		return country.m_languages.get(li);
	}

	public static String getSelectedCountryCode() {
		final VSetupCountry country = getCountryForIndex(gSelectedCountryIndex);
		if(country!=null) {
			return country.m_country;
		}
		
		return null;
	}
	
	/**
	 * Returns null when either index is out of range for the current data.
	 */
	public static String getSelectedLocaleCode() {
		final VSetupLocale locale = getLocaleForCountry(getCountryForIndex(gSelectedCountryIndex), gSelectedLocaleIndex);
		if(locale!=null) {
			return locale.m_code;
		}
		
		return null;
	}

	/**
	 * Lines are joined without newlines, which leaves the JSON content intact. A non-200 response
	 * returns null without setting err. Any exception, including a failed cast for a non-https
	 * URL, is recorded in err when err is non-null.
	 */
	private static String getJSONFromServer(final String url, final VSetupError err) {
		if(url==null || url.isEmpty())
			return null;
		
		String 					serverStr = null;   
	
		try {
            URL	           serverAddress = new URL(url);
            
            HttpsURLConnection conn = (HttpsURLConnection)serverAddress.openConnection();
            conn.setUseCaches(false);                		
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
			   
			// getResponseCode opens the connection itself, so no explicit connect() call is needed
			// here.
			int responseCode = conn.getResponseCode();
			if(responseCode!=HttpsURLConnection.HTTP_OK) {
				conn.disconnect();
	            
				return null;
			} else {
				final StringBuilder total = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
				    total.append(line);
				}
				
				serverStr = total.toString();
				reader.close();
			}

			conn.disconnect();
       } catch (Exception e) {
            if(err!=null) {
    			err.m_error = e.getLocalizedMessage();
            }
			e.printStackTrace();
        }
        
        return serverStr;
	}

	
	/**
	 * The last setup parsed by retrieveAppData. It is written on the background thread and read by
	 * all the static getters.
	 */
	private static TalrarenAppData gAppData = null;
}
