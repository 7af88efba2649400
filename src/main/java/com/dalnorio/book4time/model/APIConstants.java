/*
 * Holds request paths, JSON key names, header names and a process-wide base URL and account token.
 * Paths carry {name} placeholders that callers fill with String.replace and Uri.encode before
 * passing the path and getApiUrl() to a request, as Account does for {email} and {password}. Key
 * constants are the exact JSON field names that parsers read with optInt/optString and that toJSON
 * methods write, so changing one changes both directions at once. init must run before any request
 * is built, because getApiUrl and getAccountToken return whatever init last stored, or null before
 * that.
 */
package com.dalnorio.book4time.model;

/**
 * Static class that holds API paths and return tokens
 * Token constant values should match response parameters
 *
 */
public class APIConstants 
{
	//Account Controller constants
	public static final String ACCOUNT_GET_PREFS = "/Account/GetAccountPreferences";
	/**
	 * Account.login and checkUser post the user JSON to their paths with no query string, so
	 * everything travels in the body.
	 */
	public static final String ACCOUNT_POST_LOGIN = "/Account/Login";
	public static final String ACCOUNT_POST_FBLOGIN = "/Account/LoginFacebook";
	public static final String ACCOUNT_POST_CHECK = "/Account/CheckUser";
	/**
	 * Account.forgotPassword replaces {email} with the Uri-encoded address, so characters such as
	 * '+' or '@' survive in the query string.
	 */
	public static final String ACCOUNT_GET_FORGOTPW = "/Account/SendForgotPassword?email={email}";
	/**
	 * The password goes in the query string, not the body: Account.register fills it from
	 * user.account.password and sends the customer JSON as the body.
	 */
	public static final String ACCOUNT_POST_REGISTER = "/Account/Register?password={password}";	
	public static final String ACCOUNT_POST_FBREGISTER = "/Account/RegisterFBCustomer";
	
	//Appointment Controller constants
	public static final String APPOINTMENT_GET_BYID = "/Appointment/GetAppointmentViewById?appointment_id={appointment_id}";
	/**
	 * skip and top are placeholders for paging through the appointment list; both must be replaced
	 * before the request is sent.
	 */
	public static final String APPOINTMENT_GET_ALL = "/Appointment/GetAppointments?skip={skip}&top={top}";
	public static final String APPOINTMENT_POST_BOOK = "/Appointment/BookAppointment";
	/**
	 * Two placeholders; appointmentID and sendEmail must both be replaced, or the literal braces
	 * reach the server.
	 */
	public static final String APPOINTMENT_POST_CANCEL = "/Appointment/CancelAppoinment?appointmentID={appointmentID}&sendEmail={sendEmail}";
	/**
	 * The match_result placeholder must be filled before the request goes out.
	 */
	public static final String APPOINTMENT_POST_SEARCH = "/Appointment/SearchAvailability?match_result={match_result}";
		
	//Customer Controller constants
	public static final String CUSTOMER_GET_PROFILE = "/Customer/GetCustomerProfile";
	/**
	 * The email placeholder should be Uri-encoded in the same way as in forgotPassword.
	 */
	public static final String CUSTOMER_GET_MATCHES = "/Customer/GetCustomerMatches?email={email}";
	public static final String CUSTOMER_POST_UPDATE = "/Customer/UpdateCustomer";
	/**
	 * Both the current and the new password are placeholders in the query string, so each needs
	 * its own replace and encode.
	 */
	public static final String CUSTOMER_POST_CHANGEPW = "/Customer/ChangePassword?currentPassword={currentPassword}&newPassword={newPassword}";
	
	//Location Controller constants
	public static final String LOCATIONS_GET_ALL = "/Locations/GetLocations";
	/**
	 * The placeholder is {locationID} here; the service paths spell it {locationId}, and replace
	 * is case-sensitive, so each path needs its own exact spelling.
	 */
	public static final String LOCATIONS_GET_BYID = "/Locations/GetLocation?locationID={locationID}";
	public static final String LOCATIONS_GET_HOURS = "/Locations/GetLocationHours?locationID={locationID}";
	public static final String LOCATIONS_GET_COUNTRIES = "/Locations/GetCountryList";
	/**
	 * The placeholder names are {latitude}, {longitude} and {scope}; callers replace the
	 * placeholder names, and the query keys stay as written.
	 */
	public static final String LOCATIONS_GET_AREA = "/Locations/GetLocationsByProximity?lattitude={latitude}&longitude={longitude}&scope={scope}";
	
	//Marketing Message Controller constants
	public static final String MARKETING_GET_BYID = "/MarketingMessage/GetMarketingMessageByID/{id}";
	/**
	 * Takes no parameters; the by-ID variant puts {id} in the path itself rather than in the
	 * query.
	 */
	public static final String MARKETING_GET_ALL = "/MarketingMessage/GetMarketingMessages";
	
	//Package Controller constants
	public static final String PACKAGE_GET_HISTORY = "/Package/GetPackageHistory?customerID={customerID}";

	// Payment Controller constants
	public static final String PAYMENT_GET_AUTHURL = "/Payment/GetCreditCardAuthURL?locationID={locationID}";
	
	//RequestType Controller constants
	public static final String REQUESTTYPE_GET_ALL = "/Appointment/GetRequestTypes";
	
	//Service Controller constants	
	public static final String SERVICE_GET_ALLTYPES = "/Service/GetServiceTypes?locationId={locationId}&service_group_id={service_group_id}";
	/**
	 * Needs both locationId and service_type_id replaced; the placeholder text matches the query
	 * key exactly.
	 */
	public static final String SERVICE_GET_TYPE = "/Service/GetServiceType?locationId={locationId}&service_type_id={service_type_id}";
	public static final String SERVICE_GET_GROUPS = "/Service/GetServiceGroups?locationId={locationId}";
	/**
	 * The parameter order differs from the other service paths, which does not matter to replace
	 * because placeholders are matched by name.
	 */
	public static final String SERVICE_GET_DETAILS = "/Service/GetPrimaryServiceDetails?primary_service_id={primary_service_id}&locationId={locationId}";
	public static final String SERVICE_GET_ADDONS = "/Service/GetAddonServices?primary_service_id={primary_service_id}&locationId={locationId}";
	
	//Technician Controller constants
	public static final String TECHNICIANS_GET_ALL = "/Appointment/GetTechnicians?locationID={locationID}&serviceTypeID={serviceTypeID}";
	/**
	 * Technician lookups use the Appointment controller path, not a separate one.
	 */
	public static final String TECHNICIANS_GET_BYID = "/Appointment/GetTechnician?techID={techID}";
	
	//Transaction Controller constants
	public static final String TRANSACTION_GET_HISTORY = "/Transaction/GetRetailTransactionHistory?customerID={customerID}";

	

	//Returned Token Keys
	public static final String ADDON_SERVICE_ID = "addonServiceID";
	/**
	 * JSON field names from here on; for example, Address.parseJSON reads STREET as "street", and
	 * Address.toJSON writes the same key, so a parsed Address serialises back under the same
	 * names.
	 */
	public static final String ADDRESS = "address";
	public static final String ADDRESS_TYPE = "addressType";
	public static final String AUTHENTICATION_TYPE = "authenticationType";
	public static final String BALANCE_AMOUNT = "balanceAmount";
	public static final String BALANCE_QUANTITY = "balanceQuantity";
	public static final String CALL_TO_BOOK = "callToBook";
	public static final String CITY = "city";
	public static final String CLASS_ID = "classId";
	public static final String COUNTRY_ACRONYM = "countryAcronym";	
	public static final String COUNTRY_CODE = "countryCode";
	public static final String COUNTRY_NAME = "countryName";
	public static final String COUPON_NUMBER = "couponNumber";	
	public static final String CURRENCY_DECIMAL_DIGITS = "currencyDecimalDigits";	
	public static final String CURRENCY_SYMBOL = "currencySymbol";	
	public static final String CUSTOMER_END_TIME = "customerEndTime";
	public static final String CUSTOMER_ID = "customerID";
	public static final String CUSTOMER_NOTES = "customerNotes";
	public static final String CUSTOMER_PERSON_INFO = "customerPersonInfo";
	public static final String CUSTOMER_START_TIME = "customerStartTime";
	public static final String DATE = "date";
	public static final String DESCRIPTION = "description";
	public static final String DEVICE_TYPE = "deviceType";
	public static final String DISCLAIMER = "disclaimer";
	public static final String DISTANCE_FROM_TARGET = "distanceFromTarget";
	public static final String DURATION = "duration";
	public static final String EQUIPMENT_ID = "equipmentID";
	public static final String EQUIPMENT_NAME = "equipmentName";
	public static final String EXPIRY_DATE = "expiryDate";
	public static final String EXTENDED_DESCRIPTION = "extendedDescription";
	public static final String EXTENDED_SUGGESTION = "extendedSuggestion";
	public static final String EXTENDED_WARNING_NOTES = "extendedWarningNotes";
	public static final String EXTENSION = "extension";
	public static final String FACILITY_ID = "facilityID";
	public static final String FACILITY_NAME = "facilityName";
	public static final String FILTER = "filter";	
	public static final String FIRST_NAME_DISPLAYED = "firstNameDisplayed";
	public static final String FORMATTED_PHONE_NUMBER = "formatedPhoneNumber";
	public static final String GAP = "gap";
	public static final String GROUP_ID = "groupId";
	public static final String HOME_ADDRESS = "homeAddress";
	public static final String HOME_PHONE = "homePhone";
	public static final String ID = "id";
	public static final String IMAGES = "images";
	public static final String IMAGES_COLLECTION = "imagesCollection";
	public static final String IMAGE_TYPE = "imageType";
	public static final String IMAGE_URL = "imageURL";
	public static final String INITIALS = "initials";
	public static final String INTERNAL_NOTES = "internalNotes";
	public static final String IS_ACTIVE = "isActive";
	public static final String LANGUAGE_DESCRIPTION = "languageDescription";
	public static final String LANGUAGE_SHORT_CODE = "languageShortCode";
	public static final String LATITUDE = "latitude";
	public static final String LINES = "lines";
	public static final String LOCATION_ID = "locationId";
	public static final String LOCATION_NAME = "locationName";
	public static final String LOGIN_ID = "loginID";
	public static final String LONGITUDE = "longitude";
	public static final String MAX_RESULT = "maxResult";
	public static final String MENU_TAG_LINE = "menuTagLine";	
	public static final String NAME = "name";
	public static final String NUM_DAYS_TILL_TOKEN_EXP = "numDaysTillTokenExp";
	public static final String OFFSET = "offset";
	public static final String PACKAGE_LINES = "packageLines";
	public static final String PATH = "path";
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String PHONE_TYPE = "phoneType";
	public static final String POSTAL_CODE = "postalCode";
	public static final String PREFERENCE_TYPE_ID = "preferenceTypeID";
	public static final String PREFERENCE_TYPE_NAME = "preferenceTypeName";
	public static final String PREFERENCE_VALUE = "preferenceValue";
	public static final String PRICE = "price";
	public static final String PRODUCT_NAME = "productName";
	public static final String PROVINCE_ACRONYM = "provinceAcronym";
	public static final String PROVINCE_NAME = "provinceName";
	public static final String PURCHASE_DATE = "purchaseDate";
	public static final String QUANTITY = "quantity";
	public static final String REQUEST_TYPE_ID = "requestTypeID";
	public static final String RESULT = "result";
	public static final String RESULTS = "results";
	public static final String RETURN_CODE_VALUE = "returnCodeValue";
	public static final String SERVICE_NAME = "serviceName";
	public static final String SEX = "sex";
	public static final String SHOW_FOOTNOTE = "showFootNote";
	public static final String SKU = "sku";
	public static final String SORT_OPTION = "sortOption";
	public static final String SORT_ORDER = "sortOrder";
	public static final String START_TIME = "startTime";
	public static final String STATUS = "status";
	public static final String STATUS_DESCRIPTION = "statusDescription";
	public static final String STREET = "street";
	public static final String SUBTITLE = "subtitle";
	public static final String TECHNICIAN = "technician";
	public static final String TECHNICIAN_END_TIME = "technicianEndTime";
	public static final String TECHNICIAN_ID = "technicianId";
	public static final String TECHNICIAN_NAME = "technicianName";
	public static final String TECHNICIAN_START_TIME = "technicianStartTime";
	public static final String TIME_ZONE = "timeZone";
	public static final String TITLE = "title";
	public static final String TOTAL_PRICE = "totalPrice";
	public static final String TRANSACTION_ID = "transactionID";
	public static final String TRANSACTION_LOG_LINES = "transactionLogLines";	
	public static final String WARNING_NOTES = "warningNotes";

	//Returned Image Token Keys
	public static final String CAPTION = "caption";
	/**
	 * Key names for image entries in responses.
	 */
	public static final String CONTENT_TYPE = "contentType";
	
	//Booking Source
	public static final String ANDROID_BOOKING_SOURCE = "1";
	
	//Device ID
	public static final String ANDROID_DEVICE_ID = "2";

	//Locale
	public static final String LOCALE = "locale";

	//Packages
	public static final String COMPLIMENTARY_SERVICE_ID = "complimentaryServiceId";
	/**
	 * Key names used for package lines and their services.
	 */
	public static final String PACKAGE_LINE_ID = "packageLineID";
	public static final String SERVICE_ID = "serviceID";
	
	//Appointment Requests
	public static final String CONFIRM_TERMS = "confirmTerms";
	/**
	 * Key names for fields in appointment request bodies.
	 */
	public static final String CREDIT_CARD_TOKEN = "creditCardToken";
	public static final String DAY_OF_WEEK = "dayOfWeek";
	public static final String EMAIL = "email";
	public static final String EMAIL_NOTIFICATION = "emailNotification";
	public static final String END_TIME = "endTime";
	/**
	 * Key under which the machine id is sent; DEFAULT_MACHINE_ID below is the value kept for it.
	 */
	public static final String MACHINE_ID = "machineId";
	public static final String ONE_ADD_ON = "oneAddOn";
	public static final String SEND_PROMO_VIA_EMAIL = "sendPromoViaEmail";
	public static final String SEND_PROMO_VIA_MAIL = "sendPromoViaMail";
	public static final String SEND_REMINDER = "sendReminder";
	
	//APP SPECIFIC MACHINE ID
	public static final String DEFAULT_MACHINE_ID = "YOUR_MACHINE_ID";
	
	//Headers
	public static final String HEADER_ACCOUNT_TOKEN = "AccountToken";
	/**
	 * HTTP header names; the values for AccountToken and UserToken are not kept in this class
	 * except the account token stored by init.
	 */
	public static final String HEADER_BOOKING_SOURCE = "BookingSource";
	public static final String HEADER_DEVICE_TYPE = "DeviceType";
	public static final String HEADER_USER_TOKEN = "UserToken";
	
	//User Tokens
	public static final String ALLOW_SKILL_LEVEL = "allowSkillLevel";
	/**
	 * Keys for user and technician fields; FIRST_NAME and LAST_NAME are all lower case, unlike
	 * most other keys, and must match the server's spelling exactly.
	 */
	public static final String BIRTH_YEAR = "birthYear";
	public static final String FIRST_NAME = "firstname";
	public static final String FULL_NAME = "fullname";
	public static final String FULL_NAME_DISPLAYED = "fullNameDisplayed";
	public static final String GENDER = "gender";
	public static final String IS_FEMALE = "isFemale";
	public static final String IS_MALE = "isMale";
	public static final String IS_ONLINE = "isOnline";
	public static final String LAST_NAME = "lastname";
	public static final String NO_REQUEST_TYPE_ONLINE = "noRequestTypeOnline";
	public static final String ONLINE_ENABLED = "onlineEnabled";
	public static final String PASSWORD = "password";	
	public static final String SKILL_LEVEL_ID = "skillLevelID";
	public static final String TOKEN = "token";
	public static final String USER_ACCOUNT = "userAccount";
	public static final String USER_ID = "userID";
	
	//Account
	public static final String BIRTHDAY = "birthday";
	
	//Customer Matches
	public static final String ADDON = "addOn";
	/**
	 * Keys for customer match entries; KEY_VALUE and SUB_KEY are also read by AccountPreferences.
	 */
	public static final String NUMBER = "number";
	public static final String KEY_VALUE = "keyValue";
	public static final String SUB_KEY = "subKey";

	//Api base url and account token
	private static String mApiUrl;
	/**
	 * Static, so one value serves the whole process; it is replaced on each init call.
	 */
	private static String mAccountToken;

	/**
	 * Overwrites both values on every call; there is no check for null or empty arguments.
	 */
	public static void init(String apiUrl, String accountToken)
	{
		mApiUrl = apiUrl;
		mAccountToken = accountToken;
	}

	/**
	 * Returns null until init has run; Account passes this straight to request as the base URL.
	 */
	public static String getApiUrl()
	{
		return mApiUrl;
	}

	/**
	 * Returns the token stored by the last init call, or null before init.
	 */
	public static String getAccountToken()
	{
		return mAccountToken;
	}
}
