/*
 * Holds a local date and time in public fields (month 1 to 12, m_Week 0 for Sunday, milliseconds)
 * and converts it to and from Java epoch milliseconds and the packed stamps of FAT, exFAT and
 * NTFS. Epoch and NTFS conversions go through a default-zone Calendar, and every setter also
 * recomputes m_Week. The static from methods build a fresh instance from a stored stamp.
 */
package jp.co.calvero.fs;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeInfo implements Cloneable
{
	public int	m_Year;
	public int	m_Month;
	public int	m_Week;
	public int	m_Day;
	public int	m_Hour;
	public int	m_Min;
	public int	m_Sec;
	public int	m_Mili;

	public String getString()
	{
		String[] weekStr = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
		// m_Week indexes the table, so it must be 0 to 6; numbers print without zero padding, so
		// 9:05:07 appears as 9:5:7.
		return	m_Year+"/"+m_Month+"/"+m_Day+"("+weekStr[m_Week]+") "+m_Hour+":"+m_Min+":"+m_Sec+"."+m_Mili;
	}
	public	Object	clone()
	{ try { return super.clone(); }catch(CloneNotSupportedException e){throw new InternalError(e.toString());}}
	public DateTimeInfo dup()
	{
		return	(DateTimeInfo)clone();
	}

	/**
	 * Years before 1980 give 0. Seconds are stored halved, so odd seconds lose one. Hour 13,
	 * minute 45, second 30 pack to 0x6DAF; year offset 44, month 3, day 15 pack to 0x586F; the
	 * result is 0x6DAF586F.
	 */
	public int getDosDateTime()
	{
		int	dt=0;
		if(m_Year>=1980){
			// time in the upper 16 bits, date in the lower 16 bits
			dt=(((m_Hour)<<11)&0xf800)|(((m_Min)<<5)&0x07e0)|(((m_Sec>>1)<<0)&0x001f);
			dt=dt<<16;
			dt|=(((m_Year-1980)<<9)&0xfe00)|(((m_Month)<<5)&0x01e0)|(((m_Day)<<0)&0x001f);
		}
		return	dt;
	}
	/**
	 * Reads the date from the low 16 bits and the time from the high 16 bits, so seconds always
	 * come back even. m_Mili keeps its previous value, and m_Week comes from the date alone.
	 */
	public void setDosDateTime(int dt_)
	{
		int	dt=dt_>>0;
		m_Year=((dt>>9)&0x007f)+1980;
		m_Month=(dt>>5)&0xf;
		m_Day=(dt>>0)&0x1f;
		dt=dt_>>16;
		m_Hour=(dt>>11)&0x1f;
		m_Min=(dt>>5)&0x3f;
		m_Sec=((dt>>0)&0x1f)*2;
		Calendar cal = Calendar.getInstance();
		cal.set(m_Year, m_Month-1, m_Day);
		m_Week = cal.get(Calendar.DAY_OF_WEEK)-1;
	}
	static	DateTimeInfo	fromDosDateTime(int dos_date_time)
	{
		DateTimeInfo	ti=new DateTimeInfo();
		ti.setDosDateTime(dos_date_time);
		return	ti;
	}

	/**
	 * Unlike getDosDateTime, the date goes in the upper 16 bits and the time in the lower.
	 * TenMiliSec[0] adds the dropped odd second: second 31 with 250 ms gives (1000+250)/10 = 125.
	 * Both arrays need at least one element, and neither is written when the year is before 1980.
	 */
	public int getExFatDateTime(byte[] TenMiliSec,byte[] UtcOffset)
	{
		int	dt=0;
		if(m_Year>=1980){
			dt=(((m_Year-1980)<<25)&0xfe000000)|(((m_Month)<<21)&0x01e00000)|(((m_Day)<<16)&0x001f0000);
			dt|=(((m_Hour)<<11)&0xf800)|(((m_Min)<<5)&0x07e0)|((m_Sec>>1)&0x001f);
			TenMiliSec[0]=(byte)((m_Sec%2*1000+m_Mili%1000)/10);
			// Zone offset at that time in 15-minute units with the valid bit 0x80; +9:00 gives
			// 36|0x80 = 0xA4. Daylight saving is included, as the stamp is local wall-clock time.
			UtcOffset[0]=(byte)(((TimeZone.getDefault().getOffset(getJavaTime())/900000)&0x7f)|0x80);
		}
		return	dt;
	}

	/**
	 * The date is taken from the upper half and the time from the lower half, as getExFatDateTime
	 * writes them; the 10 ms byte adds up to one second on top of the doubled seconds field.
	 */
	static	DateTimeInfo	fromExFatDateTime(int dos_date_time,byte TenMiliSec,byte UtcOffset)
	{
		// 10ms increment ranges 0..199, so read the byte unsigned
		int	tenMs=TenMiliSec&0xff;
		int	Milis=(tenMs%100)*10;
		int	Sec=(((dos_date_time>>0)&0x1f)>>0)*2+tenMs/100;
		int	Min=(((dos_date_time>>0)&0x7e0)>>5);
		int	Hour=(((dos_date_time>>0)&0xf800)>>11);
		int	Day=(((dos_date_time>>0)&0x01f0000)>>16);
		int	Month=(((dos_date_time>>0)&0x01e00000)>>21);
		int	Year=((((dos_date_time>>0)&0xfe000000)>>25)&0x7f)+1980;
		Calendar cal;
		// With the valid bit set, the fields are read as UTC and then the zone offset is removed
		// to reach the true instant; without it, they are taken as default-zone local time.
		if((UtcOffset&0x80)!=0){
			cal=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.set(Year, Month-1, Day,Hour,Min,Sec);
			cal.set(Calendar.MILLISECOND,Milis);
			if((UtcOffset&0x40)!=0){
				// Bit 0x40 marks a negative 7-bit offset, and the two's complement gives its size:
				// 0xEC (-5:00) yields 20 quarter hours, so 5 hours are added. A positive 0xA4
				// instead subtracts 36 quarter hours, which is 9 hours.
				cal.setTimeInMillis(cal.getTimeInMillis()+((~UtcOffset+1)&0x3f)*15*60*1000);			
			}else{
				cal.setTimeInMillis(cal.getTimeInMillis()-((UtcOffset)&0x3f)*15*60*1000);			
			}
		}else{
			cal=Calendar.getInstance(TimeZone.getDefault());
			cal.set(Year, Month-1, Day,Hour,Min,Sec);
			cal.set(Calendar.MILLISECOND,Milis);
		}
		cal.setTimeZone(TimeZone.getDefault());
		DateTimeInfo	ti=new DateTimeInfo();
		ti.setJavaTime(cal.getTimeInMillis());
		return	ti;
	}

	/**
	 * NTFS counts 100 ns ticks since 1601; 11644473600000 ms separates that start from the Java
	 * epoch, and multiplying by 10000 turns milliseconds into ticks.
	 */
	public long getNtfsDateTime()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.set(m_Year, m_Month-1, m_Day,m_Hour,m_Min,m_Sec);
		cal.set(Calendar.MILLISECOND, m_Mili);
		return	(cal.getTimeInMillis()+11644473600000L)*10000L;
	}
	static	DateTimeInfo	fromNtfsDateTime(long	time)
	{
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // This reverses getNtfsDateTime; integer division drops any ticks below one millisecond.
        cal.setTimeInMillis((time-116444736000000000L)/10000);
		DateTimeInfo	ti=new DateTimeInfo();
		ti.setJavaTime(cal.getTimeInMillis());
		return	ti;
	}

	/**
	 * m_Mili is left unchanged, so call after a fresh instance or set it separately.
	 */
	public void set(int year,int month,int day,int hour,int min,int sec)
	{
		m_Year=year;
		m_Month=month;
		m_Day=day;
		m_Hour=hour;
		m_Min=min;
		m_Sec=sec;
		Calendar cal = Calendar.getInstance();
		cal.set(m_Year, m_Month-1, m_Day);
		m_Week = cal.get(Calendar.DAY_OF_WEEK)-1;
	}

	public DateTimeInfo()
	{
	}

	/**
	 * The flag's value is ignored; any call loads the current local time.
	 */
	public DateTimeInfo(boolean ini)
	{
		loadCurrentTime();
	}

	public void	loadCurrentTime()
	{
		Calendar cal = Calendar.getInstance();
		m_Year=cal.get(Calendar.YEAR);
		m_Month=cal.get(Calendar.MONTH)+1;
		m_Day=cal.get(Calendar.DAY_OF_MONTH);
		m_Hour=cal.get(Calendar.HOUR_OF_DAY);
		m_Min=cal.get(Calendar.MINUTE);
		m_Sec=cal.get(Calendar.SECOND);
		m_Mili=cal.get(Calendar.MILLISECOND);
		m_Week = cal.get(Calendar.DAY_OF_WEEK)-1;
	}

	/**
	 * Uses the default time zone, so getJavaTime and setJavaTime round-trip within one zone
	 * setting.
	 */
	public long	getJavaTime()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(m_Year, m_Month-1, m_Day,m_Hour,m_Min,m_Sec);
		cal.set(Calendar.MILLISECOND, m_Mili);
		return	cal.getTimeInMillis();
	}
	public void	setJavaTime(long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		m_Year=cal.get(Calendar.YEAR);
		m_Month=cal.get(Calendar.MONTH)+1;
		m_Day=cal.get(Calendar.DAY_OF_MONTH);
		m_Hour=cal.get(Calendar.HOUR_OF_DAY);
		m_Min=cal.get(Calendar.MINUTE);
		m_Sec=cal.get(Calendar.SECOND);
		m_Mili=cal.get(Calendar.MILLISECOND);
		m_Week = cal.get(Calendar.DAY_OF_WEEK)-1;
	}

}
