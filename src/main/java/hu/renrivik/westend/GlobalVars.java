package hu.renrivik.westend;

import hu.renrivik.westend.model.SimpleWebContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.facebook.model.GraphUser;
import com.google.android.gms.plus.model.people.Person;

/**
 * The app's shared state: the server addresses and what the loaders bring in for the screens.
 * The addresses are built on one setting, the system property westend.server (a base URL
 * ending in "/").
 */
public class GlobalVars {
	public static final String BASEURL = System.getProperty("westend.server", "http://localhost:8080/");
	public static final String BASEURLV2 = BASEURL + "api/index.php?";
	public static final String PUSH_URL = BASEURL + "push/register.php";
	public static final String GOOGLE_API_ID = "100000000001";
	public static final String PUSH_KEY = "westend-android";
	public static final String faceShareWishUrl = BASEURL + "wishlist/share.php?hash=";

	public static int JSON_FILE_FAIL = 0;
	public static String lastRefresh = "";
	public static int selectedTab = 0;
	public static boolean onlyCoupon = false;
	public static boolean isFoodAndDrink = false;
	public static boolean ShowPopup = false;

	public static int MAIN_TOP_IDX = 0;
	public static ArrayList<String> MAIN_TOP_IMG = new ArrayList<String>();
	public static ArrayList<String> MAIN_TOP_URL = new ArrayList<String>();
	public static String MAP = null;
	public static String MAPDATE = null;
	public static String IKON_TOP_IMG = "";

	public static JSONArray GetCoupons = null;
	public static JSONObject GetShowtimesInCinemaCity = null;
	public static JSONArray GetAllPopups = null;
	public static JSONArray GetPopup = null;
	public static JSONArray GetChildMenu = null;
	public static JSONArray GetAllNewsletter = new JSONArray();
	public static Map<String, String> NewsletterMap = new HashMap<String, String>();
	public static JSONArray GetFashionAndTrends = new JSONArray();
	public static Map<Integer, JSONArray> subcategories = new HashMap<Integer, JSONArray>();
	public static Map<String, JSONArray> GetFashionAndTrendsMap = new HashMap<String, JSONArray>();
	public static JSONArray GetAllArea = null;
	public static JSONArray GetAllWay = null;
	public static JSONArray GetAllNode = null;
	public static JSONArray GetAllPOI = null;
	public static JSONArray GetAllPOIType = null;
	public static Map<String, JSONObject> MovieDB = new HashMap<String, JSONObject>();

	public static SimpleWebContent infoHtml = null;
	public static SimpleWebContent openingHoursHtml = null;
	public static SimpleWebContent contactHtml = null;
	public static SimpleWebContent locationHtml = null;
	public static SimpleWebContent parkingHtml = null;
	public static SimpleWebContent voucherHtml = null;
	public static SimpleWebContent rulesHtml = null;

	public static String comUserId = null;
	public static String comUserType = null;
	public static GraphUser faceUser = null;
	public static Person gplusUser = null;
	public static String gplusMail = null;
}
