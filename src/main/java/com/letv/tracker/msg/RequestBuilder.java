/*
 * Converts tracker environment and message beans into protobuf requests and appends common
 * key/value properties to requests that are already built. buildSimCard, buildVersion and
 * buildAction turn single beans into CommonMsg sub-messages. build assembles a full
 * EnvironmentRequest from an Environment and calls buildVersion and buildSimCard along the way,
 * while buildUpdate makes a slim request from update info. The addAgnesFields overloads copy a
 * finished request through toBuilder and append properties read from the Agnes singleton, the
 * default time zone and the network state. The static startId is shared state that build and
 * buildUpdate stamp into each request, so setStartId has to run before building for the id to show
 * up.
 */
package com.letv.tracker.msg;

import com.letv.tracker.env.Bootup;
import com.letv.tracker.env.CameraBean;
import com.letv.tracker.env.ExternalStorage;
import com.letv.tracker.env.Hardware;
import com.letv.tracker.env.Network;
import com.letv.tracker.env.OS;
import com.letv.tracker.env.Phone;
import com.letv.tracker.env.Screen;
import com.letv.tracker.env.SimCard;
import com.letv.tracker.env.Storage;
import com.letv.tracker.error.TrackerException;
import com.letv.tracker.msg.bean.Action;
import com.letv.tracker.msg.bean.Version;
import com.letv.tracker.msg.proto.AppRequestProto;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.msg.proto.EnvironmentRequestProto;
import com.letv.tracker.msg.proto.EventRequestProto;
import com.letv.tracker.msg.proto.MusicPlayRequestProto;
import com.letv.tracker.msg.proto.PlayRequestProto;
import com.letv.tracker.msg.proto.WidgetRequestProto;
import com.letv.tracker.util.Algorithm;
import com.letv.tracker.util.TrackerLog;
import com.letv.tracker2.agnes.Agnes;
import com.letv.tracker2.agnes.Environment;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.CrOpr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * All members are static, so startId and firstError are shared by every caller in the process, and
 * no method here takes a lock around them.
 */
public class RequestBuilder {
	private static final String TAG = "AgnesTracker_RequestBuilder";
	/**
	 * getIMEIs passes the UTF-8 bytes of this string as the key argument to Algorithm.desEncrypt
	 * when it encodes the first SIM card's IMEI.
	 */
	private static final String key = "CHANGEME";
	/**
	 * Starts empty, so any EnvironmentRequest built before setStartId is called carries an empty
	 * start id.
	 */
	private static String startId = "";
	/**
	 * These are the messages for the TrackerException that buildSimCard and buildVersion throw,
	 * with the original exception kept as the cause; being protected, they can also be read from
	 * the same package and from subclasses.
	 */
	protected static final String BUILD_SIMCARD_FAILED = "Fail to build simcard";
	protected static final String BUILD_VERSION_FAILED = "Fail to build version";
	protected static final String BUILD_AD_FAILED = "Fail to build ad";
	protected static final String BUILD_ACTION_FAILED = "Fail to build action";
	private static boolean firstError = true;

	/**
	 * Replaces the shared id. Later calls to build and buildUpdate pick up the new value, but
	 * requests that were already built are immutable protobuf messages and keep the old one.
	 */
	public static void setStartId(String id) {
		startId = id;
	}

	public static String getStartId() {
		return startId;
	}

	private static void setFirstError(boolean flag) {
		firstError = flag;
	}

	/**
	 * Copies the SIM fields into a CommonMsg.SimCard and leaves a field unset when its source
	 * value is missing. Any exception, including a NullPointerException when sc is null, is
	 * rethrown as a TrackerException. build calls this once for each card, so a single bad card
	 * aborts the whole environment request.
	 */
	public static CommonMsgProto.CommonMsg.SimCard buildSimCard(SimCard sc) {
		try {
			CommonMsgProto.CommonMsg.SimCard.Builder es = CommonMsgProto.CommonMsg.SimCard
					.newBuilder();
			// An empty string is treated like null here, so IMEI, number and operator are either
			// absent or non-empty, never written as "".
			if (sc.getIMEI() != null && !sc.getIMEI().equals("")) {
				es.setImei(sc.getIMEI());
			}
			if (sc.getNumber() != null && !sc.getNumber().equals("")) {
				es.setNumber(sc.getNumber());
			}
			if (sc.getOperator() != null && !sc.getOperator().equals("")) {
				es.setCarrierOperator(sc.getOperator());
			}
			// Network type is checked for null only, so an empty string is copied through as is.
			if (sc.getNetworkType() != null) {
				es.setNetworkType(sc.getNetworkType());
			}

			return es.build();
		} catch (Exception e) {
			throw new TrackerException(BUILD_SIMCARD_FAILED, e);
		}
	}

	/**
	 * Produces one of two shapes. If ver.getVersion() returns "5.1", only the version string is
	 * set. If it returns null and the parts are 5, 1 and 0, then major, minor and patch are set,
	 * and build is added only when it is non-null. Any failure is wrapped in TrackerException.
	 */
	public static CommonMsgProto.CommonMsg.Version buildVersion(Version ver) {
		try {
			CommonMsgProto.CommonMsg.Version.Builder evb = CommonMsgProto.CommonMsg.Version
					.newBuilder();
			// version 字段不为空时直接使用版本字符串
			if (ver.getVersion() != null) {
				evb.setVersion(ver.getVersion());
			} else {
				// 否则按主版本、子版本、补丁版本设置
				evb.setMajor(ver.getMajor());
				evb.setMinor(ver.getMinor());
				evb.setPatch(ver.getPatch());
				if (ver.getBuild() != null) {
					evb.setBuild(ver.getBuild());
				}
			}

			return evb.build();
		} catch (Exception e) {
			throw new TrackerException(BUILD_VERSION_FAILED, e);
		}
	}

	/**
	 * Unlike the two converters above, this one has no try/catch, so a null ac or a failing setter
	 * throws straight to the caller instead of being wrapped in TrackerException.
	 */
	public static CommonMsgProto.CommonMsg.Action buildAction(Action ac) {
		CommonMsgProto.CommonMsg.Action.Builder cab = CommonMsgProto.CommonMsg.Action
				.newBuilder();
		// Time and action name are set unconditionally, while the description is optional.
		cab.setCurrentTime(ac.getTime());
		cab.setActionName(ac.getAction());
		if (ac.getDes() != null) {
			cab.setActionDes(ac.getDes());
		}
		Map<String, String> props = ac.getProps();
		// A null property map simply yields an action without props. A null key or value inside
		// the map makes the generated protobuf setter throw, and that exception escapes to the
		// caller.
		if (props != null) {
			// Props are appended in whatever order the map iterates, so the message keeps the
			// map's iteration order rather than the order the caller inserted them.
			for (Map.Entry<String, String> prop : props.entrySet()) {
				CommonMsgProto.CommonMsg.Property.Builder cp = CommonMsgProto.CommonMsg.Property
						.newBuilder();
				cp.setKey(prop.getKey());
				cp.setValue(prop.getValue());
				cab.addProps(cp);
			}
		}
		return cab.build();
	}

	/**
	 * Returns a map with exactly the keys "imei", "fuuid" and "uuid", and each value defaults to
	 * "". The IMEI comes from the first SIM card of the Agnes environment's phone and is returned
	 * only in encrypted, hex-encoded form; the raw IMEI is never put in the map.
	 */
	public static Map<String, String> getIMEIs() {
		String sIMEI = "";
		String senc = "";
		String sfuuid = "";
		String suuid = "";
		try {
			Agnes agnes = Agnes.getInstance();
			Environment env = agnes.getEnv();
			Phone phone = env.getPhone();
			// With no phone, all three values stay "".
			if (phone != null) {
				// fuuid and uuid are assigned before the card lookup. If the card list is empty,
				// get(0) throws, and that exception is caught and logged below, so these two
				// values survive while "imei" stays "".
				sfuuid = phone.getFuuid();
				suuid = phone.getUuid();
				List<SimCard> lstsim = phone.getCards();
				// Only card 0 is read, so on a device with several SIM cards the others are
				// ignored here.
				sIMEI = lstsim.get(0).getIMEI();
			}
		} catch (Exception ex) {
			TrackerLog.error(TAG, "", "getIMEI err:" + ex);
		}
		// A null or empty IMEI skips encryption, which leaves "imei" mapped to "".
		if (sIMEI != null && !sIMEI.equals("")) {
			try {
				byte[] rawKeydata = key.getBytes("UTF-8");
				// Both the IMEI and the key are converted with UTF-8 before the call. If the
				// encryption or hex step throws, the error is logged and "imei" stays "".
				byte[] enc = Algorithm.desEncrypt(sIMEI.getBytes("UTF-8"),
						rawKeydata);
				// The encrypted bytes become a hex string so that they fit in a string property
				// value.
				senc = Algorithm.byteArr2HexStr(enc);
			} catch (Exception ex) {
				TrackerLog.error(TAG, "", "encode imei error:" + ex);
			}
		}
		Map<String, String> mimei = new HashMap<String, String>();
		// A null fuuid or uuid from the phone is stored here as null. In addAgnesFields the
		// protobuf setter rejects that null, and the surrounding catch then returns the request
		// without any added props.
		mimei.put("imei", senc);
		mimei.put("fuuid", sfuuid);
		mimei.put("uuid", suuid);
		return mimei;
	}

	/**
	 * Works on a copy made by toBuilder, so ar itself is never changed. The extended copy is built
	 * only at the end, so the result is all or nothing: if any step throws, the error is logged
	 * and the original ar is returned with none of the new props. With blnsend false it adds
	 * identity and environment props; with true it adds send-time and area props. Because addProps
	 * appends, calling both modes on one request adds both sets, and calling one mode twice
	 * duplicates keys.
	 */
	public static AppRequestProto.AppRequest addAgnesFields(
			AppRequestProto.AppRequest ar, boolean blnsend) {
		AppRequestProto.AppRequest rr = ar;
		try {
			AppRequestProto.AppRequest.Builder ab = ar.toBuilder();
			// The false branch adds device identity, region, tracker version, user account, time
			// zone and network type.
			if (blnsend == false) {
				// getIMEIs never throws, but its values may be "" when the phone or card is
				// unavailable. The encrypted IMEI goes under the key "agnes_jnfj".
				Map<String, String> mimei = getIMEIs();
				ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_jnfj").setValue(mimei.get("imei")));
				ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_fuuid").setValue(mimei.get("fuuid")));
				ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_uuid").setValue(mimei.get("uuid")));

				// The region is not null-checked, so a null region makes setValue throw and the
				// request comes back unchanged.
				String sregion = Agnes.getInstance().getRegion();
				ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_region").setValue(sregion));

				// For example, a configured version of "3.2" becomes "agnes_tracker_3.2". A null
				// version becomes "agnes_tracker_null" through ordinary string concatenation.
				String sver = Agnes.getInstance().getConfig().getAgnesVersion();
				sver = "agnes_tracker_" + sver;
				ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_version").setValue(sver));
				// getPhone() is not null-checked here, unlike in getIMEIs, so a missing phone
				// throws at this point and the whole method returns ar unchanged. A null account
				// just skips the property.
				String suid = Agnes.getInstance().getEnv().getPhone()
						.getUserAccount();
				if (suid != null) {
					ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("letv_uid").setValue(suid));
				}
				// Passing false asks for the standard-time short name, so the value does not
				// switch when daylight saving time begins. The name depends on the default locale.
				String stzone = TimeZone.getDefault().getDisplayName(false,
						TimeZone.SHORT);
				if (stzone != null) {
					ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_timezone").setValue(stzone));
				}
				Agnes agnes = Agnes.getInstance();
				Environment env = agnes.getEnv();
				// The network type is chosen as follows. A null type gives "NONE". A mobile
				// connection gives the first SIM card's network type, or "MOBILE" if that card
				// reports none. Any other connection gives the Network's own type string,
				// unchanged.
				Network network = env.getNetwork();
				if (network.getNetworkType() != null) {
					if (network.isMobileConnected()) {
						Phone phone = env.getPhone();
						List<SimCard> lstcards = phone.getCards();
						// On a mobile connection the first card must exist; with an empty card
						// list get(0) throws and the original request is returned.
						SimCard sc = lstcards.get(0);
						if (sc.getNetworkType() != null) {
							ab.addProps(CommonMsgProto.CommonMsg.Property
									.newBuilder()
									.setKey("agnes_networktype")
									.setValue(sc.getNetworkType()));
						} else {
							ab.addProps(CommonMsgProto.CommonMsg.Property
									.newBuilder().setKey("agnes_networktype")
									.setValue("MOBILE"));
						}
					} else {
						ab.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_networktype")
								.setValue(network.getNetworkType()));
					}
				} else {
					ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_networktype").setValue("NONE"));
				}
			} else {
				// The true branch stamps the current time in milliseconds, as a decimal string, at
				// the moment this call runs.
				ab.addProps(CommonMsgProto.CommonMsg.Property
						.newBuilder()
						.setKey("send_time")
						.setValue(Long.toString(System.currentTimeMillis())));

				// With an area set, "agnes_domain" is "0" for Area.NONE and "1" for any other
				// area. A null area skips both props.
				Area area = Agnes.getInstance().getArea();
				if (area != null) {
					String sarea = area.getAreaId();
					ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_area").setValue(sarea));
					if (area == Area.NONE) {
						ab.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_domain")
								.setValue("0"));
					} else {
						ab.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_domain")
								.setValue("1"));
					}
				}
				// The operator adds its own "agnes_area". When both area and operator are set, the
				// request therefore carries two "agnes_area" props, the area id first and the
				// operator's area second.
				CrOpr copr = Agnes.getInstance().getCopr();
				if (copr != null) {
					String sopr = copr.getOprId();
					ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_cropr").setValue(sopr));
					String sarea = copr.getArea();
					ab.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_area").setValue(sarea));
				}
			}
			// Building only here is what makes the method all or nothing: an exception above
			// leaves rr pointing at the untouched input.
			rr = ab.build();
		} catch (Exception ex) {
			TrackerLog.error(TAG, "", "apprq add agnes field error:" + ex);
		}
		return rr;
	}

	/**
	 * The WidgetRequest version of the same two-mode logic, with the same props in the same order;
	 * on any exception it returns wr unchanged.
	 */
	public static WidgetRequestProto.WidgetRequest addAgnesFields(
			WidgetRequestProto.WidgetRequest wr, boolean blnsend) {
		WidgetRequestProto.WidgetRequest rr = wr;
		try {
			WidgetRequestProto.WidgetRequest.Builder wb = wr.toBuilder();
			if (blnsend == false) {
				Map<String, String> mimei = getIMEIs();
				wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_jnfj").setValue(mimei.get("imei")));
				wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_fuuid").setValue(mimei.get("fuuid")));
				wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_uuid").setValue(mimei.get("uuid")));
				String sregion = Agnes.getInstance().getRegion();
				wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_region").setValue(sregion));

				String sver = Agnes.getInstance().getConfig().getAgnesVersion();
				sver = "agnes_tracker_" + sver;
				wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_version").setValue(sver));
				String suid = Agnes.getInstance().getEnv().getPhone()
						.getUserAccount();
				if (suid != null) {
					wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("letv_uid").setValue(suid));
				}
				TimeZone tz = TimeZone.getDefault();
				String stzone = tz.getDisplayName(false, TimeZone.SHORT);
				if (stzone != null) {
					wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_timezone").setValue(stzone));
				}
				Agnes agnes = Agnes.getInstance();
				Environment env = agnes.getEnv();
				Network network = env.getNetwork();
				if (network.getNetworkType() != null) {
					if (network.isMobileConnected()) {
						Phone phone = env.getPhone();
						List<SimCard> lstcards = phone.getCards();
						SimCard sc = lstcards.get(0);
						if (sc.getNetworkType() != null) {
							wb.addProps(CommonMsgProto.CommonMsg.Property
									.newBuilder()
									.setKey("agnes_networktype")
									.setValue(sc.getNetworkType()));
						} else {
							wb.addProps(CommonMsgProto.CommonMsg.Property
									.newBuilder().setKey("agnes_networktype")
									.setValue("MOBILE"));
						}
					} else {
						wb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_networktype")
								.setValue(network.getNetworkType()));
					}
				} else {
					wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_networktype").setValue("NONE"));
				}
			} else {
				wb.addProps(CommonMsgProto.CommonMsg.Property
						.newBuilder()
						.setKey("send_time")
						.setValue(Long.toString(System.currentTimeMillis())));

				Area area = Agnes.getInstance().getArea();
				if (area != null) {
					String sarea = area.getAreaId();
					wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_area").setValue(sarea));
					if (area == Area.NONE) {
						wb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_domain")
								.setValue("0"));
					} else {
						wb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_domain")
								.setValue("1"));
					}
				}
				CrOpr copr = Agnes.getInstance().getCopr();
				if (copr != null) {
					String sopr = copr.getOprId();
					wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_cropr").setValue(sopr));
					String sarea = copr.getArea();
					wb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_area").setValue(sarea));
				}
			}
			rr = wb.build();
		} catch (Exception ex) {
			TrackerLog.error(TAG, "", "evtrq add agnes field error:" + ex);
		}
		return rr;
	}

	/**
	 * The EventRequest version of the same two-mode logic, with the same props in the same order;
	 * on any exception it returns er unchanged.
	 */
	public static EventRequestProto.EventRequest addAgnesFields(
			EventRequestProto.EventRequest er, boolean blnsend) {
		EventRequestProto.EventRequest rr = er;
		try {
			EventRequestProto.EventRequest.Builder eb = er.toBuilder();
			if (blnsend == false) {
				Map<String, String> mimei = getIMEIs();
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_jnfj").setValue(mimei.get("imei")));
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_fuuid").setValue(mimei.get("fuuid")));
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_uuid").setValue(mimei.get("uuid")));
				String sregion = Agnes.getInstance().getRegion();
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_region").setValue(sregion));

				String sver = Agnes.getInstance().getConfig().getAgnesVersion();
				sver = "agnes_tracker_" + sver;
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_version").setValue(sver));
				String suid = Agnes.getInstance().getEnv().getPhone()
						.getUserAccount();
				if (suid != null) {
					eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("letv_uid").setValue(suid));
				}
				String stzone = TimeZone.getDefault().getDisplayName(false,
						TimeZone.SHORT);
				if (stzone != null) {
					eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_timezone").setValue(stzone));
				}
				Agnes agnes = Agnes.getInstance();
				Environment env = agnes.getEnv();
				Network network = env.getNetwork();
				if (network.getNetworkType() != null) {
					if (network.isMobileConnected()) {
						Phone phone = env.getPhone();
						List<SimCard> lstcards = phone.getCards();
						SimCard sc = lstcards.get(0);
						if (sc.getNetworkType() != null) {
							eb.addProps(CommonMsgProto.CommonMsg.Property
									.newBuilder()
									.setKey("agnes_networktype")
									.setValue(sc.getNetworkType()));
						} else {
							eb.addProps(CommonMsgProto.CommonMsg.Property
									.newBuilder().setKey("agnes_networktype")
									.setValue("MOBILE"));
						}
					} else {
						eb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_networktype")
								.setValue(network.getNetworkType()));
					}
				} else {
					eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_networktype").setValue("NONE"));
				}
			} else {
				eb.addProps(CommonMsgProto.CommonMsg.Property
						.newBuilder()
						.setKey("send_time")
						.setValue(Long.toString(System.currentTimeMillis())));

				Area area = Agnes.getInstance().getArea();
				if (area != null) {
					String sarea = area.getAreaId();
					eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_area").setValue(sarea));
					if (area == Area.NONE) {
						eb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_domain")
								.setValue("0"));
					} else {
						eb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_domain")
								.setValue("1"));
					}
				}
				CrOpr copr = Agnes.getInstance().getCopr();
				if (copr != null) {
					String sopr = copr.getOprId();
					eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_cropr").setValue(sopr));
					String sarea = copr.getArea();
					eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_area").setValue(sarea));
				}
			}
			rr = eb.build();
		} catch (Exception ex) {
			TrackerLog.error(TAG, "", "evtrq add agnes field error:" + ex);
		}
		return rr;
	}

	/**
	 * The PlayRequest version of the same two-mode logic, with the same props in the same order;
	 * on any exception it returns pr unchanged.
	 */
	public static PlayRequestProto.PlayRequest addAgnesFields(
			PlayRequestProto.PlayRequest pr, boolean blnsend) {
		PlayRequestProto.PlayRequest rr = pr;
		try {
			PlayRequestProto.PlayRequest.Builder pb = pr.toBuilder();
			if (blnsend == false) {
				Map<String, String> mimei = getIMEIs();
				pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_jnfj").setValue(mimei.get("imei")));
				pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_fuuid").setValue(mimei.get("fuuid")));
				pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_uuid").setValue(mimei.get("uuid")));
				String sregion = Agnes.getInstance().getRegion();
				pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_region").setValue(sregion));

				String sver = Agnes.getInstance().getConfig().getAgnesVersion();
				sver = "agnes_tracker_" + sver;
				pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_version").setValue(sver));
				String suid = Agnes.getInstance().getEnv().getPhone()
						.getUserAccount();
				if (suid != null) {
					pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("letv_uid").setValue(suid));
				}
				String stzone = TimeZone.getDefault().getDisplayName(false,
						TimeZone.SHORT);
				if (stzone != null) {
					pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_timezone").setValue(stzone));
				}
				Agnes agnes = Agnes.getInstance();
				Environment env = agnes.getEnv();
				Network network = env.getNetwork();
				if (network.getNetworkType() != null) {
					if (network.isMobileConnected()) {
						Phone phone = env.getPhone();
						List<SimCard> lstcards = phone.getCards();
						SimCard sc = lstcards.get(0);
						if (sc.getNetworkType() != null) {
							pb.addProps(CommonMsgProto.CommonMsg.Property
									.newBuilder()
									.setKey("agnes_networktype")
									.setValue(sc.getNetworkType()));
						} else {
							pb.addProps(CommonMsgProto.CommonMsg.Property
									.newBuilder().setKey("agnes_networktype")
									.setValue("MOBILE"));
						}
					} else {
						pb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_networktype")
								.setValue(network.getNetworkType()));
					}
				} else {
					pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_networktype").setValue("NONE"));
				}
			} else {
				pb.addProps(CommonMsgProto.CommonMsg.Property
						.newBuilder()
						.setKey("send_time")
						.setValue(Long.toString(System.currentTimeMillis())));

				Area area = Agnes.getInstance().getArea();
				if (area != null) {
					String sarea = area.getAreaId();
					pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_area").setValue(sarea));
					if (area == Area.NONE) {
						pb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_domain")
								.setValue("0"));
					} else {
						pb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_domain")
								.setValue("1"));
					}
				}
				CrOpr copr = Agnes.getInstance().getCopr();
				if (copr != null) {
					String sopr = copr.getOprId();
					pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_cropr").setValue(sopr));
					String sarea = copr.getArea();
					pb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_area").setValue(sarea));
				}
			}
			rr = pb.build();
		} catch (Exception ex) {
			TrackerLog.error(TAG, "", "apprq add agnes field error:" + ex);
		}
		return rr;
	}

	/**
	 * The MusicPlayRequest version of the same two-mode logic, with the same props in the same
	 * order; on any exception it returns mpr unchanged.
	 */
	public static MusicPlayRequestProto.MusicPlayRequest addAgnesFields(
			MusicPlayRequestProto.MusicPlayRequest mpr, boolean blnsend) {
		MusicPlayRequestProto.MusicPlayRequest rr = mpr;
		try {
			MusicPlayRequestProto.MusicPlayRequest.Builder mb = mpr.toBuilder();
			if (blnsend == false) {
				Map<String, String> mimei = getIMEIs();
				mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_jnfj").setValue(mimei.get("imei")));
				mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_fuuid").setValue(mimei.get("fuuid")));
				mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_uuid").setValue(mimei.get("uuid")));

				String sregion = Agnes.getInstance().getRegion();
				mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_region").setValue(sregion));

				String sver = Agnes.getInstance().getConfig().getAgnesVersion();
				sver = "agnes_tracker_" + sver;
				mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_version").setValue(sver));

				String suid = Agnes.getInstance().getEnv().getPhone()
						.getUserAccount();
				if (suid != null) {
					mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("letv_uid").setValue(suid));
				}

				String stzone = TimeZone.getDefault().getDisplayName(false,
						TimeZone.SHORT);
				if (stzone != null) {
					mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_timezone").setValue(stzone));
				}
				Agnes agnes = Agnes.getInstance();
				Environment env = agnes.getEnv();
				Network network = env.getNetwork();
				if (network.getNetworkType() != null) {
					if (network.isMobileConnected()) {
						Phone phone = env.getPhone();
						List<SimCard> lstcards = phone.getCards();
						SimCard sc = lstcards.get(0);
						if (sc.getNetworkType() != null) {
							mb.addProps(CommonMsgProto.CommonMsg.Property
									.newBuilder()
									.setKey("agnes_networktype")
									.setValue(sc.getNetworkType()));
						} else {
							mb.addProps(CommonMsgProto.CommonMsg.Property
									.newBuilder().setKey("agnes_networktype")
									.setValue("MOBILE"));
						}
					} else {
						mb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_networktype")
								.setValue(network.getNetworkType()));
					}
				} else {
					mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_networktype").setValue("NONE"));
				}
			} else {
				mb.addProps(CommonMsgProto.CommonMsg.Property
						.newBuilder()
						.setKey("send_time")
						.setValue(Long.toString(System.currentTimeMillis())));

				Area area = Agnes.getInstance().getArea();
				if (area != null) {
					String sarea = area.getAreaId();
					mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_area").setValue(sarea));
					if (area == Area.NONE) {
						mb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_domain")
								.setValue("0"));
					} else {
						mb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_domain")
								.setValue("1"));
					}
				}
				CrOpr copr = Agnes.getInstance().getCopr();
				if (copr != null) {
					String sopr = copr.getOprId();
					mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_cropr").setValue(sopr));
					String sarea = copr.getArea();
					mb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_area").setValue(sarea));
				}
			}
			rr = mb.build();
		} catch (Exception ex) {
			TrackerLog.error(TAG, "", "apprq add agnes field error:" + ex);
		}
		return rr;
	}

	/**
	 * Builds a full environment snapshot. Its parts are read before the try block, so a null env
	 * throws to the caller. Any failure inside the try block is logged and the method returns
	 * null, so callers have to handle a null request. Values that have a dedicated protobuf field
	 * use a setter, and everything else is appended as a key/value property.
	 */
	public static EnvironmentRequestProto.EnvironmentRequest build(
			Environment env) {
		Bootup bootup = env.getBootup();
		Hardware hardware = env.getHardware();
		OS os = env.getOS();
		Network network = env.getNetwork();
		Phone phone = env.getPhone();
		String appInfo = env.getAppInfo();
		EnvironmentRequestProto.EnvironmentRequest request = null;
		try {
			EnvironmentRequestProto.EnvironmentRequest.Builder eb = EnvironmentRequestProto.EnvironmentRequest
					.newBuilder();

			// Current time, start id and hardware type are set on each request. startId is the
			// shared static value from setStartId.
			String type = Agnes.getInstance().getHardwareType();
			eb.setCurrentTime(System.currentTimeMillis()).setStartId(startId)
					.setHardwareType(type);
			// A boot time of -1 is treated as unknown and left unset.
			if (bootup != null && bootup.getTime() != -1) {
				eb.setStartTime(bootup.getTime());
			}

			// Hardware, its vendor, CPU, storage and battery are used without null checks, so a
			// null among them ends the build and yields null.
			if (hardware.getVendor().getName() != null) {
				eb.setProductVendor(hardware.getVendor().getName());
			}
			// A version is converted only when its hasRequiredFields reports true. If buildVersion
			// throws TrackerException, the catch below turns the whole result into null.
			if (hardware.getVendor().getVersion().hasRequiredFields()) {
				eb.setBuildVersion(buildVersion(hardware.getVendor()
						.getVersion()));
			}
			if (hardware.getModel() != null) {
				eb.setProductModel(hardware.getModel());
			}

			if (hardware.getVersion().hasRequiredFields()) {
				eb.setHardwareVersion(buildVersion(hardware.getVersion()));
			}

			if (network.getMacAddress() != null) {
				eb.setMacAddress(network.getMacAddress());
			}

			if (os.getType() != null) {
				eb.setOsType(os.getType());
			}

			// The root flag is set unconditionally from the OS bean.
			eb.setIsRoot(os.getIsRoot());

			if (os.getVersion().hasRequiredFields()) {
				eb.setOsVersion(buildVersion(os.getVersion()));
			}

			if (os.getBaseBandVersion() != null) {
				eb.setCpVersion(os.getBaseBandVersion());
			}
			// Kernel and UI versions may be absent, so they are null-checked before
			// hasRequiredFields, unlike the vendor, hardware and OS versions above.
			if (os.getKernelVersion() != null
					&& os.getKernelVersion().hasRequiredFields()) {
				eb.setKernelVersion(buildVersion(os.getKernelVersion()));
			}
			if (os.getUIVersion() != null
					&& os.getUIVersion().hasRequiredFields()) {
				eb.setUiVersion(buildVersion(os.getUIVersion()));
			}
			if (os.getReleaseBranch() != null) {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("letv_release_branch")
						.setValue(os.getReleaseBranch()));
			}

			if (network.getIpAddress() != null) {
				eb.setIpAddress(network.getIpAddress());
			}
			if (network.getWifiName() != null) {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("wifi_ssid").setValue(network.getWifiName()));
			}

			if (network.getNetworkType() != null) {
				eb.setNetworkType(network.getNetworkType());
			}

			// The phone is optional here. When it is present, every SIM card goes through
			// buildSimCard, and fuuid and uuid are added without a null check.
			if (phone != null) {
				if (phone.getLocation() != null) {
					eb.setLocation(phone.getLocation());
				}
				for (SimCard sc : phone.getCards()) {
					eb.addCards(buildSimCard(sc));
				}
				if (phone.getUserAccount() != null) {
					eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("letv_uid")
							.setValue(phone.getUserAccount()));
				}
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_fuuid").setValue(phone.getFuuid()));
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_uuid").setValue(phone.getUuid()));
			}
			if (hardware.getCpu().getArchit() != null) {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("cpu_version")
						.setValue(hardware.getCpu().getArchit()));
			}
			// A core count of zero or less is treated as unknown and omitted. This property uses
			// setIntValue rather than a string value.
			if (hardware.getCpu().getCoreNum() > 0) {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("cpu_cores")
						.setIntValue(hardware.getCpu().getCoreNum()));
			}

			// The frequency gets a literal "KHz" suffix, so 1800000 becomes "1800000KHz".
			if (hardware.getCpu().getMaxfreq() != null) {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("cpu_maxFrequency")
						.setValue(hardware.getCpu().getMaxfreq() + "KHz"));
			}

			List<Screen> scList = hardware.getScreenList();
			int scListSize = scList.size();
			// Screen keys carry the list position, so the second screen's width goes under
			// "screen_1_widthPixel"; the numbering follows the list order.
			for (int i = 0; i < scListSize; i++) {
				Screen scObj = scList.get(i);
				if (scObj.getWidthPixel() != null) {
					eb.addProps(CommonMsgProto.CommonMsg.Property
							.newBuilder()
							.setKey("screen_" + i + "_widthPixel")
							.setValue(scObj.getWidthPixel()));
				}

				if (scObj.getHeightPixel() != null) {
					eb.addProps(CommonMsgProto.CommonMsg.Property
							.newBuilder()
							.setKey("screen_" + i + "_heightPixel")
							.setValue(scObj.getHeightPixel()));
				}
			}

			Storage sto = hardware.getStorage();
			// Storage sizes get a literal "KB" suffix, so a capacity of 2048 becomes "2048KB".
			if (sto.getMemory().getCapacity() != null) {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("memory_capacity")
						.setValue(sto.getMemory().getCapacity() + "KB"));
			}
			if (sto.getInnerStorage().getCapacity() != null) {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("innerStorage_capacity")
						.setValue(sto.getInnerStorage().getCapacity() + "KB"));
			}
			if (sto.getInnerStorage().getTotalUsed() != null) {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("innerStorage_totalUsed")
						.setValue(sto.getInnerStorage().getTotalUsed() + "KB"));
			}
			List<ExternalStorage> esList = sto.getExternalStorage();
			int esListSize = esList.size();
			// External storage keys are numbered by list position, for example
			// "externalStorage_0_capacity".
			for (int i = 0; i < esListSize; i++) {
				ExternalStorage esObj = esList.get(i);
				if (esObj.getCapacity() != null) {
					eb.addProps(CommonMsgProto.CommonMsg.Property
							.newBuilder()
							.setKey("externalStorage_" + i + "_capacity")
							.setValue(esObj.getCapacity() + "KB"));
				}
				if (esObj.getTotalUsed() != null) {
					eb.addProps(CommonMsgProto.CommonMsg.Property
							.newBuilder()
							.setKey("externalStorage_" + i + "_totalUsed")
							.setValue(esObj.getTotalUsed() + "KB"));
				}
			}

			List<CameraBean> cmList = hardware.getCameraList();
			int cmListSize = cmList.size();
			// Camera keys are numbered by list position. Pixel values get the literal suffix
			// "WPixel".
			for (int i = 0; i < cmListSize; i++) {
				CameraBean cmObj = cmList.get(i);
				if (cmObj.getCameraLoc() != null) {
					eb.addProps(CommonMsgProto.CommonMsg.Property
							.newBuilder().setKey("camera_" + i + "_Loc")
							.setValue(cmObj.getCameraLoc()));
				}
				if (cmObj.getPixel() != null) {
					eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("camera_" + i + "_Pixel")
							.setValue(cmObj.getPixel() + "WPixel"));
				}
			}

			// Battery status is set unconditionally, and the charging flag is sent as the string
			// "true" or "false".
			eb.setBatteryStatus(hardware.getBattery().getStatus());
			if (hardware.getBattery().getTemperature() != null) {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("battery_temperature")
						.setValue(hardware.getBattery().getTemperature()));
			}
			eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
					.setKey("battery_charging")
					.setValue(String.valueOf(hardware.getBattery().isCharging())));
			// appInfo is not null-checked, so a null value makes the protobuf setter throw and the
			// whole build returns null.
			eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
					.setKey("app_info").setValue(appInfo));
			TrackerLog.log(TAG, "",
					"environment request build,appInfo:" + appInfo);
			// The version is prefixed the same way as in addAgnesFields, so "3.2" becomes
			// "agnes_tracker_3.2".
			String sver = Agnes.getInstance().getConfig().getAgnesVersion();
			sver = "agnes_tracker_" + sver;
			eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
					.setKey("agnes_version").setValue(sver));
			String stzone = TimeZone.getDefault().getDisplayName(false,
					TimeZone.SHORT);
			if (stzone != null) {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_timezone").setValue(stzone));
			}
			// This repeats the network-type choice from addAgnesFields: "NONE", then the first SIM
			// card's type or "MOBILE", then the plain type. On a mobile connection phone is used
			// without a null check, so a missing phone there yields null.
			if (network.getNetworkType() != null) {
				if (network.isMobileConnected()) {
					List<SimCard> lstcards = phone.getCards();
					SimCard sc = lstcards.get(0);
					if (sc.getNetworkType() != null) {
						eb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_networktype")
								.setValue(sc.getNetworkType()));
					} else {
						eb.addProps(CommonMsgProto.CommonMsg.Property
								.newBuilder().setKey("agnes_networktype")
								.setValue("MOBILE"));
					}
				} else {
					eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_networktype")
							.setValue(network.getNetworkType()));
				}
			} else {
				eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_networktype").setValue("NONE"));
			}
			// The region is added last. A null region makes setValue throw, and build then returns
			// null.
			String sregion = Agnes.getInstance().getRegion();
			eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
					.setKey("agnes_region").setValue(sregion));

			request = eb.build();
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to build environment request", e);
		}
		return request;
	}

	/**
	 * Builds a small update request that holds only the current time, start id, send time and the
	 * environment's update-info pairs, with no hardware or network data. A null env, or a null key
	 * or value in the update info, is caught and logged, and null is returned.
	 */
	public static EnvironmentRequestProto.EnvironmentRequest buildUpdate(
			Environment env) {
		EnvironmentRequestProto.EnvironmentRequest request = null;
		try {
			EnvironmentRequestProto.EnvironmentRequest.Builder eb = EnvironmentRequestProto.EnvironmentRequest
					.newBuilder();
			// currentTime and send_time come from two separate clock reads, so they can differ by
			// a few milliseconds.
			eb.setCurrentTime(System.currentTimeMillis()).setStartId(startId);

			eb.addProps(CommonMsgProto.CommonMsg.Property
					.newBuilder()
					.setKey("send_time")
					.setValue(Long.toString(System.currentTimeMillis())));
			Map<String, String> props = env.getUpdateInfo();
			if (props != null) {
				// Each update entry is copied verbatim as a property, in the map's iteration
				// order.
				for (Map.Entry<String, String> er : props.entrySet()) {
					eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey(er.getKey()).setValue(er.getValue()));
				}
			}
			request = eb.build();
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to build environment update request", e);
		}
		return request;
	}

	/**
	 * Refreshes only the structured networkType field from the current Agnes environment; the
	 * "agnes_networktype" property already in the request is left as it was. There is no
	 * try/catch, so a missing environment or network throws to the caller.
	 */
	public static EnvironmentRequestProto.EnvironmentRequest updateNetWorkType(
			EnvironmentRequestProto.EnvironmentRequest envreq) {
		Environment env = Agnes.getInstance().getEnv();
		EnvironmentRequestProto.EnvironmentRequest.Builder evb = envreq
				.toBuilder();
		Network network = env.getNetwork();
		// When the current type is unknown, the input is returned as is and keeps its previous
		// network type.
		if (network.getNetworkType() != null) {
			evb.setNetworkType(network.getNetworkType());
			envreq = evb.build();
		}
		return envreq;
	}

	/**
	 * Applies the same props as the blnsend-true branch of the other overloads: send time, area,
	 * domain and operator. A request from buildUpdate already has a send_time prop, so afterwards
	 * it carries two send_time entries. On any exception the error is logged and envreq is
	 * returned unchanged.
	 */
	public static EnvironmentRequestProto.EnvironmentRequest addAgnesFields(
			EnvironmentRequestProto.EnvironmentRequest envreq) {
		EnvironmentRequestProto.EnvironmentRequest enr = envreq;
		try {
			EnvironmentRequestProto.EnvironmentRequest.Builder enb = enr
					.toBuilder();
			enb.addProps(CommonMsgProto.CommonMsg.Property
					.newBuilder()
					.setKey("send_time")
					.setValue(Long.toString(System.currentTimeMillis())));
			Area area = Agnes.getInstance().getArea();
			if (area != null) {
				String sarea = area.getAreaId();
				enb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_area").setValue(sarea));
				// "agnes_domain" is "0" only for Area.NONE and "1" for any other area.
				if (area == Area.NONE) {
					enb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_domain").setValue("0"));
				} else {
					enb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
							.setKey("agnes_domain").setValue("1"));
				}
			}
			// As in the other overloads, an operator adds a second "agnes_area" prop, taken from
			// the operator's own area.
			CrOpr copr = Agnes.getInstance().getCopr();
			if (copr != null) {
				String sopr = copr.getOprId();
				enb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_cropr").setValue(sopr));
				String sarea = copr.getArea();
				enb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
						.setKey("agnes_area").setValue(sarea));
			}
			// The copy is built only after every prop has been added, so a failure above returns
			// the original request with nothing appended.
			enr = enb.build();
		} catch (Exception ex) {
			TrackerLog.error(TAG, "", "apprq addAgnesFields error:" + ex);
		}
		return enr;
	}
}
