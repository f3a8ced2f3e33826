/*
 * Holds one detected card's type, identifier, target data and FeliCa fields. Getters return
 * no-card, zero or null until setId marks the record valid, and again after Invalid.
 */
package com.callavia.ntnfcrw;

public class CardInfo {
	public static final int CARD_TYPE_NO_CARD = 0;
	public static final int CARD_TYPE_A = 1;
	public static final int CARD_TYPE_B = 2;
	public static final int CARD_TYPE_FELICA = 4;
		
	private byte[] Id = new byte[10];					
	private byte[] PMm = new byte[8];					
	private byte[] TargetData = new byte[100];			
	private byte[] FeliCaSystemCode = new byte[2];	
	private boolean ValidTarget = false;				
	private int Type = CARD_TYPE_NO_CARD;								
	private int IdSize = 0;									
	private int TargetDataSize = 0;							
	private boolean ValidFeliCaSystemCode = false;			

	
	public CardInfo() {
	}	

	public int getType() {
		// A type set before setId still reads as no card.
		return ValidTarget ? Type : CARD_TYPE_NO_CARD;
	}

	public int getIdSize() {
		return ValidTarget ? IdSize : 0;
	}

	public byte[] getId() {
		return ValidTarget ? Id : null;
	}

	public int getTargetDataSize() {
		return ValidTarget ? TargetDataSize : 0;
	}

	public byte[] getTargetData() {
		return ValidTarget ? TargetData : null;
	}

	public byte[] getFeliCaPMm() {
		return (ValidTarget && Type == CARD_TYPE_FELICA) ? PMm : null;
	}

	public byte[] getFeliCaSystemCode() {
		return (ValidTarget && ValidFeliCaSystemCode) ? FeliCaSystemCode : null;
	}

	
	public void Invalid() {
		ValidTarget = false;
		ValidFeliCaSystemCode = false;
	}

	public void setType(int type) {
		Type = type;
	}

	/**
	 * Keeps the caller's array itself rather than a copy; this is the only setter that turns
	 * ValidTarget on.
	 */
	public void setId(byte[] newId, int idSize) {
		Id = newId;
		IdSize = idSize;
		ValidTarget = true;
	}

	public void setPMm(byte[] newPMm) {
		PMm = newPMm;
	}

	public void setTgData(byte[] tgData, int tgSize) {
		TargetDataSize = 0;
		
		// Skip the 3-byte header; the rest must fit into TargetData
		if (tgSize > 3 && tgSize <= (100 + 3)) { 
			TargetDataSize = tgSize - 3;
			System.arraycopy(tgData, 3, TargetData, 0, TargetDataSize);
		}
	}

	public void setFeliCaSystemCode(byte[] newCode, int size) {
		// A zero size marks the code absent and keeps the previous array.
		if (size == 0) {
			ValidFeliCaSystemCode = false;
		} else {
			ValidFeliCaSystemCode = true;
			FeliCaSystemCode = newCode;
		}
	}
}
