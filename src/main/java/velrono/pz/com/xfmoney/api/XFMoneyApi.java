/*
 * Holds the app's server endpoint URLs, decides which of them may be cached, and turns the
 * server's JSON replies into entity lists, strings, numbers or stored preferences. Callers get a
 * URL from one of the getters, fetch it elsewhere, and hand the reply body to the matching parse
 * method. Most replies share one envelope: a "msg" field that equals "0x000" on success and an
 * "info" field with the payload, which the two private helpers at the bottom unwrap. The parse
 * methods catch their own exceptions and return null, zero or a fixed status string instead of
 * throwing; parseInfoResult instead writes its fields to PreferenceUtils.
 */
package velrono.pz.com.xfmoney.api;

import android.content.Context;
import android.text.TextUtils;

import velrono.pz.com.xfmoney.entities.AccountEntity;
import velrono.pz.com.xfmoney.entities.CategoryEntity;
import velrono.pz.com.xfmoney.entities.ItemEntity;
import velrono.pz.com.xfmoney.entities.MessageEntity;
import velrono.pz.com.xfmoney.entities.TixianEntity;
import velrono.pz.com.xfmoney.net.utils.LogUtils;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class XFMoneyApi {
	// 缓存策略
	private static HashMap<String, Boolean> mUrlCacheMap = new HashMap<String, Boolean>();
	// 常量
	private static final String HOST = "http://app.shopsite.example/api/";
	private static final String INDEX_BANNER = HOST + "index.php?action=get_banner";
	private static final String INDEX_SLOGAN = HOST + "index.php?action=index_slogin";
	private static final String INDEX_FORU = HOST + "index.php?action=index_foru";
	private static final String INDEX_CATEGORY = HOST + "index.php?action=index_category";

	private static final String ROOKIE_GUIDE = HOST + "content.php?action=lead";
	private static final String RETRIVE_UID = HOST + "user.php?action=register";
	private static final String MESSAGE_API = HOST + "content.php?action=message";
	private static final String TX_RECORD_API = HOST + "user.php?action=affiliate";
	private static final String INFO = HOST + "user.php?action=card";
	private static final String TAKE_MONEY = HOST + "account.php?action=draw";
	
	private static final String OTHER_SLOGAN = HOST + "index.php?action=other_slogin";
	private static final String USER_MONEY = HOST + "user.php?action=money";
	private static final String INCOME_DETAIL = HOST + "sale.php?action=list";
	private static final String HOT_GOODS = HOST + "content.php?action=hot";
	
	/**
	 * Base for per-type content queries built by getContentApiUrl; shouldCacheUrl tests this
	 * prefix before the map, so every URL starting with it is cached.
	 */
	private static final String CONTENT_API = HOST + "content.php?action=";

	
	private static final String HOT_SEARCH = HOST + "content.php?action=keywords";
	// 版本更新
	private static final String CHECK_UPDATE = "http://updates.appsite.example/update/checkupdate.php";
	 
	static {
		// Keys are matched as prefixes, so a URL carrying extra query parameters still picks up
		// its entry; CONTENT_API is a prefix of ROOKIE_GUIDE, MESSAGE_API, HOT_SEARCH and
		// HOT_GOODS, so their entries here are never reached.
		mUrlCacheMap.put(INDEX_BANNER, true);
		mUrlCacheMap.put(INDEX_CATEGORY, true);
		mUrlCacheMap.put(INDEX_SLOGAN, true);
		mUrlCacheMap.put(INDEX_FORU, true);
		mUrlCacheMap.put(RETRIVE_UID, false);
		mUrlCacheMap.put(MESSAGE_API, true);
		mUrlCacheMap.put(TX_RECORD_API, false);
		mUrlCacheMap.put(HOT_SEARCH, true);
		mUrlCacheMap.put(OTHER_SLOGAN, true);
		mUrlCacheMap.put(USER_MONEY, false);
		mUrlCacheMap.put(INCOME_DETAIL, false);
		mUrlCacheMap.put(HOT_GOODS, true);
		mUrlCacheMap.put(TAKE_MONEY, false);
		mUrlCacheMap.put(ROOKIE_GUIDE, true);
		
		mUrlCacheMap.put(CHECK_UPDATE, false);
		mUrlCacheMap.put(INFO, true);
	}
	
	/**
	 * Returns false for a null or empty URL and true for any URL under CONTENT_API. Otherwise it
	 * scans the map for a key the URL starts with, in HashMap order, and stops at the first match.
	 * For example, the URL from getTakeMoneyUrlWithMoney(12.5) starts with TAKE_MONEY and yields
	 * false. A URL with no matching key, such as getUploadInfoUrl, yields true.
	 */
	public static boolean shouldCacheUrl(String url) {
		boolean ret = true;
		if (TextUtils.isEmpty(url)) {
			ret = false;
		} else if (url.startsWith(CONTENT_API)) {
			ret = true;
		} else {
			ArrayList<String> keys = new ArrayList<String>(mUrlCacheMap.keySet());
			boolean configed = false;
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				if (url.startsWith(key)) {
					// Auto-unboxing is safe here because every value put in the map is a non-null
					// literal.
					ret = mUrlCacheMap.get(key);
					configed = true;
					break;
				}
			}
			// URLs without an entry are cached by default
			if (!configed) { 
				ret = true;
			}
		}
		return ret;
	}

	public static String getIndexBannerUrl() {
		return INDEX_BANNER;
	}
	
	public static String getIndexSloganUrl() {
		return INDEX_SLOGAN;
	}
	
	public static String getIndexForuUrl() {
		return INDEX_FORU;
	}
	
	public static String getIndexCategoryUrl() {
		return INDEX_CATEGORY;
	}
	
	public static String getRetriveUidUrl() {
		return RETRIVE_UID;
	}
	
	public static String getMessageApiUrl() {
		return MESSAGE_API;
	}
	
	public static String getTxRecordApiUrl() {
		return TX_RECORD_API;
	}
	
	
	public static String getHotSearchUrl() {
		return HOT_SEARCH;
	}
	
	public static String getOtherSloganUrl() {
		return OTHER_SLOGAN;
	}
	
	public static String getUserMoneyUrl() {
		return USER_MONEY;
	}
	
	public static String getIncomeDetailUrl() {
		return INCOME_DETAIL;
	}
	
	public static String getHotGoodsUrl() {
		return HOT_GOODS;
	}
	
	public static String getUploadInfoUrl() {
		return "http://cashback.shopsite.example/api/user.php?action=edit_card";
	}
	
	/**
	 * The double is appended with Java's default conversion, so 12.5 gives "12.5", 100 gives
	 * "100.0" and very large amounts come out in exponent form such as "1.0E7".
	 */
	public static String getTakeMoneyUrlWithMoney(double money) {
		return TAKE_MONEY + "&draw_money=" + money;
	}
	
	public static String getRookieGuideUrl() {
		return ROOKIE_GUIDE;
	}
	
	public static String getInfoUrl() {
		return INFO;
	}

	/**
	 * Builds CHECK_UPDATE plus the package name and the UMENG_CHANNEL meta-data value as query
	 * parameters; neither value is URL-encoded, and a missing meta value is appended as the text
	 * "null".
	 */
	public static String getCheckUpdateUrl(Context context) {
		String packageName = context.getPackageName();
		String meta = XFMoneyUtils.getMetaDataValue(context, "UMENG_CHANNEL");
		StringBuilder sb = new StringBuilder();
		sb.append(CHECK_UPDATE).append("?").append("package=").append(packageName).append("&UMENG_CHANNEL=").append(meta);
		return sb.toString();
	}
	
	/**
	 * For type "search" the id is treated as keywords and URL-encoded, so id "a b" gives
	 * "...content.php?action=search&keywords=a+b". Any other type is appended raw as the action,
	 * with id appended raw as "&id=".
	 */
	public static String getContentApiUrl(String type, String id) {
		String url = "";
		if (TextUtils.equals(type, "search")) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(CONTENT_API).append("search").append("&keywords=").append(URLEncoder.encode(id, "UTF-8"));
				url = sb.toString();
			} catch (UnsupportedEncodingException e) {
				// UTF-8 support is required of every Java platform, so this branch is not expected
				// to run; if it did, the method would return the empty string.
				e.printStackTrace();
			}
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(CONTENT_API).append(type).append("&id=").append(id);
			url = sb.toString();
		}
		return url;
	}
	
	/**
	 * Returns null when the envelope is not a success, the reply is not JSON, or the info array is
	 * empty, never an empty list.
	 */
	public static ArrayList<CategoryEntity> parseIndexBannerResult(String result) {
		LogUtils.log("parseIndexBanner : " + result);
		ArrayList<CategoryEntity> datas = null;
		try {
			JSONObject root = new JSONObject(result);
			JSONArray jarray = getInfoArrayFromJsonObject(root, "parseIndexBanner");
			datas = getNormalCategoryArrayFromJson(jarray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
	
	/**
	 * Reads the success envelope's info object. Missing title and image fall back to built-in
	 * defaults, while id and style become empty strings. A non-success reply returns null.
	 */
	public static CategoryEntity parseForuPartResult(String result) {
		LogUtils.log("parseForuPartResult : " + result);
		CategoryEntity entity = null;
		try {
			JSONObject root = new JSONObject(result);
			JSONObject jobj = getInfoFromJsonObject(root, "parseForuPartResult");
			if (jobj != null) {
				entity = new CategoryEntity();
				entity.id = jobj.optString("id");
				entity.style = jobj.optString("style");
				entity.title = jobj.optString("title", "情趣礼品");
				entity.imageUrl = jobj.optString("image", "http://app.shopsite.example/themes/default/images/cashback/mila_banner.jpg");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	public static ArrayList<CategoryEntity> parseIndexCategoryResult(String result) {
		LogUtils.log("parseIndexCategoryResult : " + result);
		ArrayList<CategoryEntity> datas = null;
		try {
			JSONObject root = new JSONObject(result);
			// Here info is an array of arrays and only the first inner array is used. On a failed
			// envelope the helper returns null, the chained call throws, and the catch leaves the
			// result null.
			JSONArray jarray = getInfoArrayFromJsonObject(root, "parseIndexCategoryResult").getJSONArray(0);
			datas = getNormalCategoryArrayFromJson(jarray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
	
	/**
	 * A success reply without "user_id" yields an empty string, not null; null means a failed
	 * envelope or unparseable input.
	 */
	public static String parseRetriveUidResult(String result) {
		LogUtils.log("parseRetriveUidResult : " + result);
		String uid = null;
		try {
			JSONObject root = new JSONObject(result);
			JSONObject jobj = getInfoFromJsonObject(root, "parseRetriveUidResult");
			if (jobj != null) {
				uid = jobj.optString("user_id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uid;
	}
	
	public static ArrayList<MessageEntity> parseMessageApiResult(String result) {
		LogUtils.log("parseMessageApiResult : " + result);
		ArrayList<MessageEntity> datas = null;
		try {
			JSONObject root = new JSONObject(result);
			JSONArray jarray = getInfoArrayFromJsonObject(root, "parseMessageApiResult");
			if (jarray != null) {
				datas = new ArrayList<MessageEntity>();
				for (int i = 0; i < jarray.length(); i++) {
					// getJSONObject throws if an element is not an object, which abandons the list
					// built so far and returns null through the catch.
					JSONObject json = jarray.getJSONObject(i);
					MessageEntity entity = new MessageEntity();
					entity.title = json.optString("title");
					entity.content = json.optString("content");
					entity.date = json.optString("add_time");
					entity.info = json.optString("contents");
					datas.add(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
	
	public static ArrayList<TixianEntity> parseTxRecordResult(String result) {
		LogUtils.log("parseTxRecordResult : " + result);
		ArrayList<TixianEntity> datas = null;
		try {
			JSONObject root = new JSONObject(result);
			JSONArray jarray = getInfoArrayFromJsonObject(root, "parseTxRecordResult");
			if (jarray != null) {
				datas = new ArrayList<TixianEntity>();
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject json = jarray.getJSONObject(i);
					TixianEntity entity = new TixianEntity();
					entity.status = json.optString("type");
					entity.date = json.optString("add_time");
					// optDouble returns NaN when "money" is missing or not numeric, so callers
					// that format or add the amount may see NaN.
					entity.money = json.optDouble("money");
					datas.add(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
	
	/**
	 * A success envelope with an empty array yields an empty list, while failure yields null;
	 * non-string elements are converted to text by optString.
	 */
	public static ArrayList<String> parseSearchHotWords(String result) {
		LogUtils.log("parseSearchHotWords : " + result);
		ArrayList<String> datas = null;
		try {
			JSONObject root = new JSONObject(result);
			JSONArray jarray = getInfoArrayFromJsonObject(root, "parseSearchHotWords");
			if (jarray != null) {
				datas = new ArrayList<String>();
				for (int i = 0; i < jarray.length(); i++) {
					datas.add(jarray.optString(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
	
	/**
	 * Entries whose "type_link" is "goods" become ITEM_GOOD and also carry price, sold count and
	 * money; anything else, including a missing field, becomes ITEM_CATE with only the shared
	 * fields set.
	 */
	public static ArrayList<ItemEntity> parseItemListResult(String result) {
		LogUtils.log("parseItemListResult : " + result);
		ArrayList<ItemEntity> datas = null;
		try {
			JSONObject root = new JSONObject(result);
			JSONArray jarray = getInfoArrayFromJsonObject(root, "parseItemListResult");
			if (jarray != null) {
				datas = new ArrayList<ItemEntity>();
				for(int i = 0; i < jarray.length(); i++) {
					JSONObject json = jarray.getJSONObject(i);
					ItemEntity entity = new ItemEntity();
					entity.title = json.optString("title");
					entity.thumb = json.optString("image");
					// Unlike parseHotGoodsResult, a missing id defaults to "0" here rather than to
					// an empty string.
					entity.id = json.optString("id", "0");
					entity.shareUrl = json.optString("link");
					entity.tips = json.optString("info");
					if (TextUtils.equals(json.optString("type_link"), "goods")) {
						entity.type = ItemEntity.ItemType.ITEM_GOOD;
						entity.price = json.optString("shop_price");
						entity.sale = json.optString("sold_num");
						entity.info = json.optString("sold_money");
					} else {
						entity.type = ItemEntity.ItemType.ITEM_CATE;
					}
					datas.add(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
	
	/**
	 * Returns four strings keyed "xft_share", "foru_share", "xft_slogan" and "foru_slogan", each
	 * with a built-in default when the server omits it. If the envelope is not a success, jobj is
	 * null, the first put throws, and the catch returns null rather than a map of defaults.
	 */
	public static HashMap<String, String> parseIndexSloganResult(String result) {
		LogUtils.log("parseIndexSloganResult : " + result);
		HashMap<String, String> map = null;
		try {
			JSONObject root = new JSONObject(result);
			JSONObject jobj = getInfoFromJsonObject(root, "parseIndexSloganResult");
			map = new HashMap<String, String>();
			map.put("xft_share", jobj.optString("xingfutao", "http://mobile.shopsite.example.wap_index.php?simple=2"));
			map.put("foru_share", jobj.optString("foru", "http://mila.shopsite.example"));
			map.put("xft_slogan", jobj.optString("title_xingfutao", "大家都偷偷收藏了示例商城，也推荐你看一下，一般人我不告诉他"));
			map.put("foru_slogan", jobj.optString("title_foru", "大家都偷偷收藏了Mila轻情趣创意礼品站，也推荐你看一下，一般人我不告诉他"));
		} catch (Exception e) {
			e.printStackTrace();
			map = null;
		}
		return map;
	}
	
	/**
	 * No envelope check is made; "info" is read straight from the root, so any reply without a
	 * numeric info, or unparseable text, gives 0.
	 */
	public static double parseUserMoneyResult(String result) {
		LogUtils.log("parseUserMoneyResult : " + result);
		double ret = 0d;
		try {
			JSONObject root = new JSONObject(result);
			ret = root.optDouble("info", 0d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static ArrayList<AccountEntity> parseIncomeDetailResult(String result) {
		LogUtils.log("parseIncomeDetailResult : " + result);
		ArrayList<AccountEntity> datas = null;
		try {
			JSONObject root = new JSONObject(result);
			JSONArray jarray = getInfoArrayFromJsonObject(root, "parseIncomeDetailResult");
			if (jarray != null) {
				datas = new ArrayList<AccountEntity>();
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject json = jarray.getJSONObject(i);
					AccountEntity entity = new AccountEntity();
					entity.status = json.optString("status");
					entity.date = json.optString("time");
					entity.orderSn = json.optString("order_sn");
					entity.price = json.optString("shop_price_formated");
					entity.title = json.optString("title");
					entity.thumb = json.optString("image");
					entity.income = json.optString("sold_money");
					datas.add(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
	
	/**
	 * Same mapping as parseItemListResult except that a missing id becomes an empty string.
	 */
	public static ArrayList<ItemEntity> parseHotGoodsResult(String result) {
		LogUtils.log("parseHotGoodsResult : " + result);
		ArrayList<ItemEntity> datas = null;
		try {
			JSONObject root = new JSONObject(result);
			JSONArray jarray = getInfoArrayFromJsonObject(root, "parseHotGoodsResult");
			if (jarray != null) {
				datas = new ArrayList<ItemEntity>();
				for(int i = 0; i < jarray.length(); i++) {
					JSONObject json = jarray.getJSONObject(i);
					ItemEntity entity = new ItemEntity();
					entity.title = json.optString("title");
					entity.thumb = json.optString("image");
					entity.id = json.optString("id");
					entity.shareUrl = json.optString("link");
					entity.tips = json.optString("info");
					if (TextUtils.equals(json.optString("type_link"), "goods")) {
						entity.type = ItemEntity.ItemType.ITEM_GOOD;
						entity.price = json.optString("shop_price");
						entity.sale = json.optString("sold_num");
						entity.info = json.optString("sold_money");
					} else {
						entity.type = ItemEntity.ItemType.ITEM_CATE;
					}
					datas.add(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
	
	/**
	 * Reads "info" from the root without checking "msg". A missing info gives the built-in slogan,
	 * and only unparseable input returns null.
	 */
	public static String parseOtherSloganResult(String result) {
		LogUtils.log("parseOtherSloganResult : " + result);
		String slogan = null;
		try {
			JSONObject root = new JSONObject(result);
			slogan = root.optString("info", "大家都偷偷收藏了这个，也推荐你看一下，一般人我不告诉他");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return slogan;
	}
	
	/**
	 * Success msg "0x000" returns "info_success@" followed by the server text. Any other non-empty
	 * msg returns the server text alone. An empty msg or info, or bad JSON, returns "info_error",
	 * so the caller never receives null.
	 */
	public static String parseUploadInfoResult(String result) {
		LogUtils.log("parseUploadInfoResult : " + result);
		String ret = null;
		try {
			JSONObject root = new JSONObject(result);
			String msg = root.optString("msg");
			String info = root.optString("info");
			if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(info)) {
				if (msg.equals("0x000")) {
					info = "info_success@" + info;
				}
				ret = info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ret == null) {
			ret = "info_error";
		}
		return ret;
	}
	
	/**
	 * Same scheme as parseUploadInfoResult, but success returns the fixed string "tx_success" and
	 * every failure without server text returns "network_error".
	 */
	public static String parseTakeMoneyResult(String result) {
		LogUtils.log("parseTakeMoneyResult : " + result);
		String ret = null;
		try {
			JSONObject root = new JSONObject(result);
			String msg = root.optString("msg");
			String info = root.optString("info");
			if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(info)) {
				if (msg.equals("0x000")) {
					info = "tx_success";
				}
				ret = info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ret == null) {
			ret = "network_error";
		}
		return ret;
	}
	
	/**
	 * Returns an empty string when "info" is absent and null only when the reply is not valid
	 * JSON.
	 */
	public static String parseRookieGuideResult(String result) {
		LogUtils.log("parseRookieGuideResult : " + result);
		String ret = null;
		try {
			JSONObject root = new JSONObject(result);
			ret = root.optString("info");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Copies each field of the info object into PreferenceUtils, with absent fields stored as
	 * empty strings or 0. The context argument is not read.
	 */
	public static void parseInfoResult(Context context, String result) {
		LogUtils.log("parseInfoResult : " + result);
		
		try {
			JSONObject root = new JSONObject(result);
			// This is the only call here that can throw on valid JSON. It does so before any
			// write, so a reply without an info object falls into the catch and clears every
			// stored field.
			JSONObject info = root.getJSONObject("info");
			PreferenceUtils.putYinhangKahao(info.optString("card_numb"));
			PreferenceUtils.putYinhangMc(info.optString("card_name"));
			PreferenceUtils.putYinhangZh(info.optString("card_username"));
			PreferenceUtils.putYouxiangDz(info.optString("email"));
			PreferenceUtils.putShoujiHm(info.optString("mobile"));
			PreferenceUtils.putZhihangMx(info.optString("card_address"));
			PreferenceUtils.putZhifubaoZh(info.optString("ali_account"));
			PreferenceUtils.putZhifubaoNc(info.optString("ali_name"));
			PreferenceUtils.putWeixinZh(info.optString("weixin"));
			PreferenceUtils.putShenheZt(info.optInt("is_status"));
			PreferenceUtils.putZhengjian(info.optString("img_font_load"));//身份证图片地址
			PreferenceUtils.putCity(info.optString("city"));
			PreferenceUtils.putProvince(info.optString("province"));
			PreferenceUtils.putInfoType(info.optString("type"));//证件类型
		} catch (Exception e) {
			// Resets the same fields as the success path to empty strings and 0, so stored values
			// from an earlier reply never survive a bad one.
			e.printStackTrace();
			PreferenceUtils.putYinhangKahao("");
			PreferenceUtils.putYinhangMc("");
			PreferenceUtils.putYinhangZh("");
			PreferenceUtils.putYouxiangDz("");
			PreferenceUtils.putShoujiHm("");
			PreferenceUtils.putZhihangMx("");
			PreferenceUtils.putZhifubaoZh("");
			PreferenceUtils.putZhifubaoNc("");
			PreferenceUtils.putWeixinZh("");
			PreferenceUtils.putShenheZt(0);
			PreferenceUtils.putZhengjian("");//身份证图片地址
			PreferenceUtils.putCity("");
			PreferenceUtils.putProvince("");
			PreferenceUtils.putInfoType("");
		}
	}
	
	private static boolean isJsonObject(String json) {
		boolean is = true;
		try {
			new JSONObject(json);
		} catch (Exception e) {
			is = false;
		}
		return is;
	}
	
	/**
	 * Unwraps the envelope. It returns the info object only when msg equals "0x000", and logs the
	 * msg under the tag otherwise. A missing or non-object info makes getJSONObject throw, which
	 * is swallowed silently and yields null.
	 */
	private static JSONObject getInfoFromJsonObject(JSONObject root, String tag) {
		JSONObject ret = null;
		try {
			String msg = root.optString("msg");
			if (TextUtils.equals(msg, "0x000")) {
				ret = root.getJSONObject("info");
				if (ret == null) {
					LogUtils.log(tag + " info is null");
				}
			} else {
				LogUtils.log(tag + " msg : " + root.optString("msg"));
			}
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Array counterpart of getInfoFromJsonObject, with the same success test and silent null
	 * result; the parse methods rely on that null to tell failure from an empty list.
	 */
	private static JSONArray getInfoArrayFromJsonObject(JSONObject root, String tag) {
		JSONArray ret = null;
		try {
			String msg = root.optString("msg");
			if (TextUtils.equals(msg, "0x000")) {
				ret = root.getJSONArray("info");
				if (ret == null) {
					LogUtils.log(tag + " info is null");
				}
			} else {
				LogUtils.log(tag + " msg : " + root.optString("msg"));
			}
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Returns null for a null or empty array. An entry whose image is missing becomes a TYPE_TITLE
	 * entry with only its title. Other entries get title, style, id, image and info but keep the
	 * entity's default type.
	 */
	private static ArrayList<CategoryEntity> getNormalCategoryArrayFromJson(JSONArray jarray) {
		ArrayList<CategoryEntity> datas = null;
		if (jarray != null && jarray.length() > 0) {
			try {
				datas = new ArrayList<CategoryEntity>();
				for(int i = 0; i < jarray.length(); i++) {
					JSONObject json = jarray.getJSONObject(i);
					CategoryEntity entity = new CategoryEntity();
					// entries without an image are section titles
					if (json.optString("image", "none").equals("none")) {
						entity.title = json.optString("title");
						entity.type = CategoryEntity.CategoryEntityType.TYPE_TITLE;
					} else {
						entity.title = json.optString("title");
						entity.style = json.optString("style");
						entity.id = json.optString("id");
						entity.imageUrl = json.optString("image");
						entity.tips = json.optString("info");
					}
					datas.add(entity);
				}
			} catch (Exception e) {
				// An element that is not an object stops the loop here, and the list gathered so
				// far is still returned.
				e.printStackTrace();
			}
		}
		return datas;
	}
}
