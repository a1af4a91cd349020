/*
 * Holds one patient's demographic and study fields as public mutable fields, with getters and
 * setters for some of them, and can be serialized. Every field starts non-null (empty strings, the
 * construction time for dates, female gender), so readers see no null until a setter or direct
 * assignment stores one.
 */
package app.model;

import java.io.Serializable;
import java.util.Date;

public class PatientRecord
		implements Serializable
{
	public boolean enabled = false;
	public boolean selected = false;
	/**
	 * createdAt, updatedAt and expireAt all start at the construction time; setting other fields
	 * leaves updatedAt unchanged, so it moves only through setUpdatedAt or direct assignment.
	 */
	public Date createdAt = new Date();
	public String name = new String("");
	public String code = new String("");
	public String remark = new String("");

	public static final long SERIAL_VERSION = 1L;
	/**
	 * Gender is an int code; setGender stores any int, while setGenderFromCode always yields one
	 * of these two.
	 */
	public static final int GENDER_FEMALE = 0;
	public static final int GENDER_MALE = 1;
	public Date updatedAt = new Date();
	public Date expireAt = new Date();
	public int gender = GENDER_FEMALE;
	public String address = "";
	public String phone = "";
	public String idCard = "";
	public String email = "";
	public String referringPhysician = "";
	public String accessionNumber = "";
	public String modality = "";


	public String getEmail()
	{
		return email;
	}


	public Date getUpdatedAt()
	{
		return updatedAt;
	}


	public String getCode()
	{
		return code;
	}


	public String getIdCard()
	{
		return idCard;
	}


	public String getAddress()
	{
		return address;
	}


	public int getGender()
	{
		return gender;
	}


	public String getPhone()
	{
		return phone;
	}


	public String getName()
	{
		return name;
	}


	public void setEmail(String email)
	{
		this.email = email;
	}


	public void setUpdatedAt(Date time)
	{
		this.updatedAt = time;
	}


	public void setCode(String code)
	{
		this.code = code;
	}


	public void setIdCard(String idCard)
	{
		this.idCard = idCard;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public void setAddress(String address)
	{
		this.address = address;
	}


	public void setGender(int gender)
	{
		this.gender = gender;
	}


	/**
	 * Only exactly "M", case-sensitive, gives GENDER_MALE; any other string, such as "m", "F" or
	 * "", gives GENDER_FEMALE, and a null code throws NullPointerException.
	 */
	public void setGenderFromCode(String code)
	{
		if (code.equals("M"))
		{
			gender = GENDER_MALE;
		} else
		{
			gender = GENDER_FEMALE;
		}
	}


	public void setPhone(String phone)
	{
		this.phone = phone;
	}


	public void setReferringPhysician(String referringPhysician)
	{
		this.referringPhysician = referringPhysician;
	}


	public void setAccessionNumber(String accessionNumber)
	{
		this.accessionNumber = accessionNumber;
	}


	public void setModality(String modality)
	{
		this.modality = modality;
	}
}
