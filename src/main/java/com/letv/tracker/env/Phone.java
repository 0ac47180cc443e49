package com.letv.tracker.env;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's ids, SIM cards (card 0 is the first SIM) and signed-in user account.
 */
public class Phone {
	private String fuuid;
	private String uuid;
	private String userAccount;
	private String location;
	private List<SimCard> cards = new ArrayList<SimCard>();

	public String getFuuid() {
		return fuuid;
	}

	public void setFuuid(String fuuid) {
		this.fuuid = fuuid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void add(SimCard card) {
		cards.add(card);
	}

	public void replaceCard(int index, SimCard card) {
		cards.set(index, card);
	}

	public List<SimCard> getCards() {
		return cards;
	}

	public String getUserAccount() {
		return userAccount;
	}

	/**
	 * @param userAccount the account uids joined with commas, or null when no one is signed in
	 */
	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	/**
	 * Null while unknown.
	 */
	public String getLocation() {
		return location;
	}
}
