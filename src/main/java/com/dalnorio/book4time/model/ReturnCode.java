/*
 * Turns integer result codes into named constants, each tied to an Android string resource for the
 * message to show. A caller passes the raw number to getCode, gets a constant back, and reads its
 * messageId to look up the text. Any number without a case falls through to UNKNOWN. The numbers
 * live only in the switch, not in the constants, so the mapping runs one way and the declaration
 * order says nothing about a constant's numeric value.
 */
package com.dalnorio.book4time.model;

import com.dalnorio.book4time.R;

/**
 * Categories are declared in the same order as their bands in getCode, but ordinal() does not
 * match those numbers: LOGIN_SUCCESSFUL is declared first yet maps from 201, after SUCCESS at 200.
 */
public enum ReturnCode {
	// SUCCESS
	LOGIN_SUCCESSFUL(R.string.code_msg_login_successful),
	SUCCESS(R.string.code_msg_success),
	// FAILURE
	FAILURE(R.string.code_msg_failure),
	// AUTHENTICATION_FAILURE
	TOKEN_INVALID(R.string.code_msg_token_invalid),
	TOKEN_EXPIRED(R.string.code_msg_token_expired),
	// LOCATION_FAILURE
	LOCATION_NOT_AUTHORIZED(R.string.code_msg_location_not_authorized),
	LOCATION_NOT_FOUND(R.string.code_msg_location_not_found),
	// UTILITY_RESOURCE_FAILURE
	INVALID_OBJECT_KEY(R.string.code_msg_invalid_object_key),
	INVALID_QUERY_CONDITION(R.string.code_msg_invalid_query_condition),
	INVALID_DATE(R.string.code_msg_invalid_date),
	INSUFFICIENT_RIGHTS(R.string.code_msg_insufficient_rights),
	TIMESTAMP_EXPIRED(R.string.code_msg_timestamp_expired),
	EMPTY_INPUT(R.string.code_msg_empty_input),
	INVALID_INPUT(R.string.code_msg_invalid_input),
	DEFAULT_RESOURCE_NOT_SET(R.string.code_msg_default_resource_not_set),
	INVALID_CID(R.string.code_msg_invalid_cid),
	INVALID_LOCATION(R.string.code_msg_invalid_location),
	INVALID_SORT_OPTION(R.string.code_msg_invalid_sort_option),
	DEFAULT_ONLINE_UID_NOT_SET(R.string.code_msg_default_online_uid_not_set),
	DEFAULT_MAX_RESULT_NOT_SET(R.string.code_msg_default_max_result_not_set),
	// AUTHORIZATION_FAILURE
	USER_NOT_EXIST(R.string.code_msg_user_not_exist),
	INVALID_PASSWORD(R.string.code_msg_invalid_password),
	INVALID_USER_TYPE(R.string.code_msg_invalid_user_type),
	INVALID_ONLINE_USER(R.string.code_msg_invalid_online_user),
	MACHINE_ID_REQUIRED(R.string.code_msg_machine_id_required),
	INCONCURRENT_DATA(R.string.code_msg_inconcurrent_data),
	// RESOURCE_FAILURE
	INVALID_RESOURCE_LOCATION(R.string.code_msg_invalid_resource_location),
	RESOURCE_NOT_FOUND(R.string.code_msg_resource_not_found),
	INVALID_START_TIME(R.string.code_msg_invalid_start_time),
	INVALID_END_TIME(R.string.code_msg_invalid_end_time),
	INVALID_REQUEST_TYPE(R.string.code_msg_invalid_request_type),
	INVALID_GAP(R.string.code_msg_invalid_gap),
	EQUIPMENT_MATRIX_FAILED(R.string.code_msg_equipment_matrix_failed),
	FACILITY_MATRIX_FAILED(R.string.code_msg_facility_matrix_failed),
	EQUIPMENT_NOT_AVAILABLE(R.string.code_msg_equipment_not_available),
	FACILITY_NOT_AVAILABLE(R.string.code_msg_facility_not_available),
	// CUSTOMERTRANSACTION_FAILURE
	INVALID_CUSTOMER(R.string.code_msg_invalid_customer),
	EMPTY_LINES(R.string.code_msg_empty_lines),
	INVALID_SERVICE(R.string.code_msg_invalid_service),
	INVALID_TECHNICIAN(R.string.code_msg_invalid_technician),
	INVALID_PRICE(R.string.code_msg_invalid_price),
	INVALID_STATUS(R.string.code_msg_invalid_status),
	INVALID_WAIT_UNTIL(R.string.code_msg_invalid_wait_until),
	INVALID_APPOINTMENT_DATE(R.string.code_msg_invalid_appointment_date),
	INVALID_CHECK_IN_DATE(R.string.code_msg_invalid_check_in_date),
	INVALID_CHECK_OUT_DATE(R.string.code_msg_invalid_check_out_date),
	INVALID_CREATE_DATE(R.string.code_msg_invalid_create_date),
	INVALID_SERVICE_TIME(R.string.code_msg_invalid_service_time),
	INVALID_GUARANTEED_BY(R.string.code_msg_invalid_guaranteed_by),
	EQUIPMENT_CONFLICT(R.string.code_msg_equipment_conflict),
	FACILITY_CONFLICT(R.string.code_msg_facility_conflict),
	TIME_CONFLICT(R.string.code_msg_time_conflict),
	TIME_INNER_CONFLICT(R.string.code_msg_time_inner_conflict),
	TIME_OUTER_CONFLICT(R.string.code_msg_time_outer_conflict),
	RESOURCE_NOT_WORKING(R.string.code_msg_resource_not_working),
	DUPLICATE_FOUND(R.string.code_msg_duplicate_found),
	OVER_BLOCKED(R.string.code_msg_over_blocked),
	OVER_BOOKING(R.string.code_msg_over_booking),
	EMPTY_CREDIT_CARD(R.string.code_msg_empty_credit_card),
	INVALID_CREDIT_CARD(R.string.code_msg_invalid_credit_card),
	INVALID_TENDER_CODE(R.string.code_msg_invalid_tender_code),
	EXCEED_CANCEL_PERIOD(R.string.code_msg_exceed_cancel_period),
	INVALID_COUPON(R.string.code_msg_invalid_coupon),
	INVALID_GROUP_DATE(R.string.code_msg_invalid_group_date),
	BOOK_ON_PAST_DATE(R.string.code_msg_book_on_past_date),
	BEFORE_MIN_BOOK_DATE(R.string.code_msg_before_min_book_date),
	OVER_ONLINE_MAX_AMOUNT(R.string.code_msg_over_online_max_amount),
	// EMAIL_FAILURE
	FAIL_SEND_EMAIL(R.string.code_msg_fail_send_email),
	FAIL_SEND_CUSTOMER_EMAIL(R.string.code_msg_fail_send_customer_email),
	FAIL_SEND_RESOURCE_EMAIL(R.string.code_msg_fail_send_resource_email),
	FAIL_SEND_BOTH_EMAIL(R.string.code_msg_fail_send_both_email),
	// SMS_FAILURE
	SMS_FAIL(R.string.code_msg_sms_fail),
	SMS_NO_CREDIT(R.string.code_msg_sms_no_credit),
	SMS_INVALID_PHONE_NUMBER(R.string.code_msg_sms_invalid_phone_number),
	// LOYALTY_FAILURE
	INVALID_REFERRAL_ID(R.string.code_msg_invalid_referral_id),
	INVALID_BONUS_COUPON_ID(R.string.code_msg_invalid_bonus_coupon_id),
	INVALID_COUPON_NUMBER(R.string.code_msg_invalid_coupon_number),
	INACTIVE_COUPON_NUMBER(R.string.code_msg_inactive_coupon_number),
	INACTIVE_COUPON_TYPE(R.string.code_msg_inactive_coupon_type),
	SPEND_THRESHOLD_NOT_MET(R.string.code_msg_spend_threshold_not_met),
	DISCOUNT_INAPPLICABLE(R.string.code_msg_discount_inapplicable),
	SAME_DAY_BOOKING_ONLY(R.string.code_msg_same_day_booking_only),
	NOT_ISSUED_ITEM(R.string.code_msg_not_issued_item),
	SINGLE_USE_ITEM(R.string.code_msg_single_use_item),
	APPLY_INVALID_CATEGORY(R.string.code_msg_apply_invalid_category),
	SKU_FILTER_NOT_SET(R.string.code_msg_sku_filter_not_set),
	DISCOUNT_NOT_SET(R.string.code_msg_discount_not_set),
	APPLY_INVALID_LINE_QTY(R.string.code_msg_apply_invalid_line_qty),
	DUPLICATE_COUPON(R.string.code_msg_duplicate_coupon),
	COUPON_EXPIRED(R.string.code_msg_coupon_expired),
	DUPLICATE_REFEREE(R.string.code_msg_duplicate_referee),
	EXCEED_END_RANGE(R.string.code_msg_exceed_end_range),
	CUSTOMER_REQUIRED(R.string.code_msg_customer_required),
	APPLY_BEFORE_VALID_FROM(R.string.code_msg_apply_before_valid_from),
	SAME_DAY_REDEMPTION(R.string.code_msg_same_day_redemption),
	APPLY_EMPTY_TRANSACTION(R.string.code_msg_apply_empty_transaction),
	APPLY_NO_MATCH(R.string.code_msg_apply_no_match),
	// USER_CUSTOMER_FAILURE
	DUPLICATE_USER(R.string.code_msg_duplicate_user),
	MULTIPLE_CUSTOMERS_FOUND(R.string.code_msg_multiple_customers_found),
	USER_ALREADY_EXISTS(R.string.code_msg_user_already_exists),
	NO_USER_FOUND(R.string.code_msg_no_user_found),
	NO_CUSTOMER_FOUND(R.string.code_msg_no_customer_found),
	DUPLICATE_CUSTOMER(R.string.code_msg_duplicate_customer),
	// SOCIAL_MEDIA_FAILURE
	NO_AUTHENTICATION_INFO(R.string.code_msg_no_authentication_info),
	INCORRECT_AUTHENTICATION(R.string.code_msg_incorrect_authentication),
	EMPTY_PROVIDER(R.string.code_msg_empty_provider),
	VERIFICATION_FAILED(R.string.code_msg_verification_failed),
	
	/**
	 * UNKNOWN has no number of its own; getCode returns it only as the fallback, so it covers
	 * every value in the gaps between bands.
	 */
	UNKNOWN(R.string.code_msg_unknown);

	/**
	 * This is a resource id from the generated R.string class, not the text itself, so it must be
	 * resolved through Android resources before display.
	 */
	public final int messageId;
	
	/**
	 * Enum constructors are implicitly private, and each constant passes its own message id once,
	 * when the class loads.
	 */
	private ReturnCode(int messageId) {
		this.messageId = messageId;
	}
	
	/**
	 * Decodes a raw result number: 200 and 201 are the successes, 0 is the generic failure,
	 * negatives fall in bands of related errors, and anything else returns UNKNOWN rather than
	 * null or an exception. For example, getCode(-216) returns TIME_CONFLICT, getCode(-50) lands
	 * in the gap after -23 and returns UNKNOWN, and getCode(1) also returns UNKNOWN because only
	 * 200 and 201 are mapped above zero.
	 */
	public static ReturnCode getCode(int result) {
		switch (result) {
			case 200:
				return SUCCESS;
			case 201:
				return LOGIN_SUCCESSFUL;
			
			// FAILURE
			case 0:
				// Zero is the only non-negative failure, so a sign test such as result >= 0 would
				// wrongly treat it as success.
				return FAILURE;
			// AUTHENTICATION_FAILURE
			case -1:
				// Codes -1 through -23 run without gaps across the authentication, location,
				// utility and authorization groups.
				return TOKEN_INVALID;
			case -2:
				return TOKEN_EXPIRED;
			// LOCATION_FAILURE
			case -3:
				return LOCATION_NOT_AUTHORIZED;
			case -4:
				return LOCATION_NOT_FOUND;
			// UTILITY_RESOURCE_FAILURE
			case -5:
				return INVALID_OBJECT_KEY;
			case -6:
				return INVALID_QUERY_CONDITION;
			case -7:
				return INVALID_DATE;
			case -8:
				return INSUFFICIENT_RIGHTS;
			case -9:
				return TIMESTAMP_EXPIRED;
			case -10:
				return EMPTY_INPUT;
			case -11:
				return INVALID_INPUT;
			case -12:
				return DEFAULT_RESOURCE_NOT_SET;
			case -13:
				return INVALID_CID;
			case -14:
				return INVALID_LOCATION;
			case -15:
				return INVALID_SORT_OPTION;
			case -16:
				return DEFAULT_ONLINE_UID_NOT_SET;
			case -17:
				return DEFAULT_MAX_RESULT_NOT_SET;
			// AUTHORIZATION_FAILURE
			case -18:
				return USER_NOT_EXIST;
			case -19:
				return INVALID_PASSWORD;
			case -20:
				return INVALID_USER_TYPE;
			case -21:
				return INVALID_ONLINE_USER;
			case -22:
				return MACHINE_ID_REQUIRED;
			case -23:
				return INCONCURRENT_DATA;
			// RESOURCE_FAILURE
			case -101:
				// Resource failures restart at -101, so -24 to -100 decode to UNKNOWN. Later bands
				// start at -201, -300, -401, -500 and -600, and every number between one band's
				// last case and the next band's first also gives UNKNOWN.
				return INVALID_RESOURCE_LOCATION;
			case -102:
				return RESOURCE_NOT_FOUND;
			case -103:
				return INVALID_START_TIME;
			case -104:
				return INVALID_END_TIME;
			case -105:
				return INVALID_REQUEST_TYPE;
			case -106:
				return INVALID_GAP;
			case -107:
				return EQUIPMENT_MATRIX_FAILED;
			case -108:
				return FACILITY_MATRIX_FAILED;
			case -109:
				return EQUIPMENT_NOT_AVAILABLE;
			case -110:
				return FACILITY_NOT_AVAILABLE;
			// CUSTOMERTRANSACTION_FAILURE
			case -201:
				// This band runs from -201 to -231 without gaps, and -232 to -299 are unmapped.
				return INVALID_CUSTOMER;
			case -202:
				return EMPTY_LINES;
			case -203:
				return INVALID_SERVICE;
			case -204:
				return INVALID_TECHNICIAN;
			case -205:
				return INVALID_PRICE;
			case -206:
				return INVALID_STATUS;
			case -207:
				return INVALID_WAIT_UNTIL;
			case -208:
				return INVALID_APPOINTMENT_DATE;
			case -209:
				return INVALID_CHECK_IN_DATE;
			case -210:
				return INVALID_CHECK_OUT_DATE;
			case -211:
				return INVALID_CREATE_DATE;
			case -212:
				return INVALID_SERVICE_TIME;
			case -213:
				return INVALID_GUARANTEED_BY;
			case -214:
				return EQUIPMENT_CONFLICT;
			case -215:
				return FACILITY_CONFLICT;
			case -216:
				return TIME_CONFLICT;
			case -217:
				return TIME_INNER_CONFLICT;
			case -218:
				return TIME_OUTER_CONFLICT;
			case -219:
				return RESOURCE_NOT_WORKING;
			case -220:
				return DUPLICATE_FOUND;
			case -221:
				return OVER_BLOCKED;
			case -222:
				return OVER_BOOKING;
			case -223:
				return EMPTY_CREDIT_CARD;
			case -224:
				return INVALID_CREDIT_CARD;
			case -225:
				return INVALID_TENDER_CODE;
			case -226:
				return EXCEED_CANCEL_PERIOD;
			case -227:
				return INVALID_COUPON;
			case -228:
				return INVALID_GROUP_DATE;
			case -229:
				return BOOK_ON_PAST_DATE;
			case -230:
				return BEFORE_MIN_BOOK_DATE;
			case -231:
				return OVER_ONLINE_MAX_AMOUNT;
			// EMAIL_FAILURE
			case -300:
				// Email codes -300 to -303 and SMS codes -304 to -306 form one contiguous run, so
				// only the category comments, not the numbers, mark where email ends.
				return FAIL_SEND_EMAIL;
			case -301:
				return FAIL_SEND_CUSTOMER_EMAIL;
			case -302:
				return FAIL_SEND_RESOURCE_EMAIL;
			case -303:
				return FAIL_SEND_BOTH_EMAIL;
			// SMS_FAILURE
			case -304:
				return SMS_FAIL;
			case -305:
				return SMS_NO_CREDIT;
			case -306:
				return SMS_INVALID_PHONE_NUMBER;
			// LOYALTY_FAILURE
			case -401:
				// Loyalty codes run from -401 to -423 without gaps, and -307 to -400 are unmapped.
				return INVALID_REFERRAL_ID;
			case -402:
				return INVALID_BONUS_COUPON_ID;
			case -403:
				return INVALID_COUPON_NUMBER;
			case -404:
				return INACTIVE_COUPON_NUMBER;
			case -405:
				return INACTIVE_COUPON_TYPE;
			case -406:
				return SPEND_THRESHOLD_NOT_MET;
			case -407:
				return DISCOUNT_INAPPLICABLE;
			case -408:
				return SAME_DAY_BOOKING_ONLY;
			case -409:
				return NOT_ISSUED_ITEM;
			case -410:
				return SINGLE_USE_ITEM;
			case -411:
				return APPLY_INVALID_CATEGORY;
			case -412:
				return SKU_FILTER_NOT_SET;
			case -413:
				return DISCOUNT_NOT_SET;
			case -414:
				return APPLY_INVALID_LINE_QTY;
			case -415:
				return DUPLICATE_COUPON;
			case -416:
				return COUPON_EXPIRED;
			case -417:
				return DUPLICATE_REFEREE;
			case -418:
				return EXCEED_END_RANGE;
			case -419:
				return CUSTOMER_REQUIRED;
			case -420:
				return APPLY_BEFORE_VALID_FROM;
			case -421:
				return SAME_DAY_REDEMPTION;
			case -422:
				return APPLY_EMPTY_TRANSACTION;
			case -423:
				return APPLY_NO_MATCH;

			// USER_CUSTOMER_FAILURE
			case -500:
				// User and customer codes -500 to -505 continue straight into the social media
				// pair -506 and -507 below.
				return DUPLICATE_USER;
			case -501:
				return MULTIPLE_CUSTOMERS_FOUND;
			case -502:
				return USER_ALREADY_EXISTS;
			case -503:
				return NO_USER_FOUND;
			case -504:
				return NO_CUSTOMER_FOUND;
			case -505:
				return DUPLICATE_CUSTOMER;
			// SOCIAL_MEDIA_FAILURE
			case -506:
				// These two belong to the social media group in the enum, even though their
				// numbers follow on from the user and customer band.
				return NO_AUTHENTICATION_INFO;
			case -507:
				return INCORRECT_AUTHENTICATION;
				
			// EMPTY_PROVIDER and VERIFICATION_FAILED are the only cases in the -600 band, so -508
			// to -599 and anything below -601 are unmapped.
			case -600:
				return EMPTY_PROVIDER;
			case -601:	
				return VERIFICATION_FAILED;
		}
		
		// This is reached for every value without a case, including positive numbers other than
		// 200 and 201, so the method never returns null.
		return UNKNOWN;
	}
}
