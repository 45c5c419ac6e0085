/*
 * Holds shared constants: integer event codes from 700 to 713 and string keys for passing values
 * between screens. Some requests have a succeeded and a failed code, while later ones have only a
 * succeeded code. The codes carry no behaviour here; UpdatableActivity.updateActivity receives one
 * of them as its event ID, and callers compare against these values.
 */
package com.dratavel.edu;

/*

StateEventDef

Contains defined state events to control the Nexia base.

*/

public class StateEventDef
{
	/**
	 * Codes run consecutively from 700 to 713 and each must stay distinct, since a receiver can
	 * tell events apart only by value.
	 */
	public static final int	ST_REQ_NEXIA_SUCCEED							= 700;
	public static final int ST_REQ_NEXIA_FAILED								= 701;
	public static final int ST_REQ_NEXIA_DETAIL_SUCCEED						= 702;
	public static final int ST_REQ_NEXIA_DETAIL_FAILED						= 703;
	public static final int ST_REQ_NEXIA_ADDITIONAL_PARAM_SEARCH_RES_SUCCEED= 704;
	public static final int ST_REQ_NEXIA_ADDITIONAL_PARAM_SEARCH_RES_FAILED	= 705;
	public static final int ST_REQ_NEXIA_REGISTER_SUCCEED					= 706;
	public static final int ST_REQ_NEXIA_COUNTRIES_SUCCEED					= 707;
	public static final int ST_REQ_NEXIA_CITIES_SUCCEED						= 708;
	public static final int ST_REQ_NEXIA_MEMBERS_IN_COUNTRY_CITY_SUCCEED	= 709;
	public static final int ST_REQ_NEXIA_MEMBERS_IN_FIRM_SUCCEED			= 710;
	public static final int ST_REQ_NEXIA_STATS_SUCCEED						= 711;
	public static final int ST_REQ_NEXIA_NEAREST_SUCCEED					= 712;
	public static final int ST_REQ_NEXIA_STATE_SUCCEED						= 713;

	/**
	 * Most keys share one dotted prefix; NO_MORE_DISPLAY at the end uses a shorter one.
	 */
	public static final String	REFINE_RESULT = "com.mobiun.nexia.rfls";
	public static final String	USER_DETAILS = "com.mobiun.nexia.userdetail";

	public static final String COUNTRIES_LIST	= "com.mobiun.nexia.countries";
	public static final String CITIES_LIST		= "com.mobiun.nexia.cities";
	public static final String FIRMS_LIST		= "com.mobiun.nexia.firms";
	public static final String DB_IS_REGISTER 	= "com.mobiun.nexia.registered";
	public static final String RESULT_LIST		= "com.mobiun.nexia.resultls";

	public static final String FROM_DETAILS_PAGE = "com.mobiun.nexia.fdp";
	public static final String NO_MORE_DISPLAY	= "nexia.nomoredisplay";

}
