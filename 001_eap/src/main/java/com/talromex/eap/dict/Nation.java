/*
 * Maps numeric code strings, "1" to "56" plus "-1" for other, to Chinese ethnic group names. It
 * also turns all constants into value/text option maps. Every lookup scans values() in declaration
 * order.
 */
package com.talromex.eap.dict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum Nation {
	
	HAN("1","汉族"),
	MONGOL("2","蒙古族"),
	HUI("3","回族"),
	ZANG("4","藏族"),
	UYGUR("5","维吾尔族"),
	MIAO("6","苗族"),
	YI("7","彝族"),
	ZHUANG("8","壮族"),
	BUYEI("9","布依族"),
	CHOSEN("10","朝鲜族"),
	MAN("11","满族"),
	DONG("12","侗族"),
	YAO("13","瑶族"),
	BAI("14","白族"),
	TUJIA("15","土家族"),
	HANI("16","哈尼族"),
	KAZAK("17","哈萨克族"),
	DAI("18","傣族"),
	LI("19","黎族"),
	LISU("20","傈僳族"),
	VA("21","佤族"),
	SHE("22","畲族"),
	GAOSHAN("23","高山族"),
	LAHU("24","拉祜族"),
	SUI("25","水族"),
	Dongxiang("26","东乡族"),
	NAXI("27","纳西族"),
	Jingpo("28","景颇族 "),
	KIRGIZ("29","柯尔克孜族"),
	TU("30","土族"),
	DAUR("31","达斡尔族"),
	MULAO("32","仫佬族"),
	QIANG("33","羌族"),
	Blang("34","布朗族"),
	SALAR("35","撒拉族"),
	MAONAN("36","毛南族"),
	GELAO("37","仡佬族"),
	XIBE("38","锡伯族"),
	ACHANG("39","阿昌族"),
	PUMI("40","普米族"),
	TAJIK("41","塔吉克族"),
	NU("42","怒族"),
	UZBEK("43","乌孜别克族"),
	RUSS("44","俄罗斯族"),
	EWENKI("45","鄂温克族"),
	DEANG("46","德昂族"),
	BONAN("47","保安族"),
	YUGUR("48","裕固族"),
	GIN("49","京族"),
	TATAR("50","塔塔尔族"),
	DERUNG("51","独龙族"),
	OROQEN("52","鄂伦春族"),
	HEZHEN("53","赫哲族"),
	MONBA("54","门巴族"),
	LHOBA("55","珞巴族"),
	JINO("56","基诺族"),
	OTHER("-1","其他")
	;
	
	/**
	 * The code string that getName(String) compares against, and that getNationList writes under
	 * the "value" key.
	 */
	private String status;
	private String name;
	
	Nation(String status,String name){
		this.status=status;
		this.name=name;
	}
	
	public String getStatus(){
		return this.status;
	}
	
	public String getName(){
		return this.name;
	}
	
	/**
	 * Linear scan over every constant, comparing codes with equals. Because equals is called on
	 * the constant's own field, a null argument does not throw. A null or unmatched code returns
	 * the fallback name instead.
	 */
	public static String getName(String status){
		for(Nation v:Nation.values()){
			if(v.status.equals(status)){
				return v.name;
			}
		}
		
		return "未知";
	}

	/**
	 * Builds a new list on each call, with one map per constant in declaration order, so OTHER
	 * with value "-1" comes last.
	 */
	public static List<Map<String,Object>> getNationList(){

		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		for(Nation v:Nation.values()){
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("value", v.status);
			map.put("text", v.name);
			list.add(map);
		}
		return list;
	}
	
}
