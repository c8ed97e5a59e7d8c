/*
 * Checks the dictionary lookups of EAP.metadata, and of DictionaryCacheManager with
 * DictionaryUtil. Color and Lamp are model classes stored into a dictionary kind and read back
 * through getDictModel. Color moves its label field to the NAME column with DictField. Lamp's
 * fields disabled and offset have the letters is and set inside their names, and must still come
 * out as the DISABLED and OFFSET keys. The metadata test edits RECOGNIZE_SEX and puts the 2 女
 * entry back at its end. The cache test writes T6_KIND rows straight to SYS_DICT_DATA and removes
 * them in finally.
 */
package com.talromex.eap.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.EAP;
import com.talromex.eap.dict.model.DictField;
import com.talromex.eap.dict.model.ModelObj;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Dictionaries read from SYS_DICT_DATA (RECOGNIZE_SEX: 1 男, 2 女). */
public class DictionaryTest {

	public static class Color implements ModelObj {
		/**
		 * Stored and read under the NAME key instead of the field's own name, as the getDictMap
		 * check shows.
		 */
		@DictField(name = "NAME")
		private String label;
		/**
		 * Has no DictField, yet its value still comes back through getDictModel.
		 */
		private String rgb;

		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
		public String getRgb() { return rgb; }
		public void setRgb(String rgb) { this.rgb = rgb; }
	}

	public static class Lamp implements ModelObj {
		/**
		 * The name holds the letters is; the test expects the key DISABLED for it.
		 */
		private boolean disabled;
		/**
		 * The name holds the letters set; the test expects the key OFFSET for it.
		 */
		private String offset;

		public boolean isDisabled() { return disabled; }
		public void setDisabled(boolean disabled) { this.disabled = disabled; }
		public String getOffset() { return offset; }
		public void setOffset(String offset) { this.offset = offset; }
	}

	@Test
	public void metadataCachesTheDictionaries() throws Exception {
		assertEquals("男", EAP.metadata.getDictValue("RECOGNIZE_SEX", "1"));
		// The kind can also be given as the DictType.P_NATION constant; its code 8 reads 壮族.
		assertEquals("壮族", EAP.metadata.getDictValue(DictType.P_NATION, "8"));
		Map<Object, Object> sexes = new HashMap<Object, Object>();
		sexes.put("1", "男");
		sexes.put("2", "女");
		// The whole kind as a code-to-value map, holding exactly the codes 1 and 2.
		assertEquals(sexes, EAP.metadata.getDictMap("RECOGNIZE_SEX"));
		assertEquals(2, EAP.metadata.getDictList("RECOGNIZE_SEX").size());

		Color red = new Color();
		red.setLabel("红");
		red.setRgb("f00");
		// Storing a model writes its properties as the entry's columns, so NAME comes from the
		// annotated label field.
		EAP.metadata.setDict("T6_COLOR", "r", red);
		assertEquals("红", EAP.metadata.getDictMap("T6_COLOR", "r").get("NAME"));
		Color read = (Color) EAP.metadata.getDictModel("T6_COLOR", "r", Color.class);
		assertEquals("红", read.getLabel());
		assertEquals("f00", read.getRgb());

		// Moves entry 2 to code 0 with the value 未知: afterwards 2 answers null and 0 answers 未知.
		EAP.metadata.updateDict("RECOGNIZE_SEX", "2", "0", "未知");
		assertNull(EAP.metadata.getDictValue("RECOGNIZE_SEX", "2"));
		assertEquals("未知", EAP.metadata.getDictValue("RECOGNIZE_SEX", "0"));
		// Removing 0 leaves only code 1, so the list has one entry. The next line restores 2 女 for
		// the other tests.
		EAP.metadata.removeDict("RECOGNIZE_SEX", "0");
		assertEquals(1, EAP.metadata.getDictList("RECOGNIZE_SEX").size());
		EAP.metadata.setDict("RECOGNIZE_SEX", "2", "女");
	}

	@Test
	public void modelsWithIsOrSetInTheirNamesAreStoredAndRead() throws Exception {
		Map<Object, Object> lamp = new HashMap<Object, Object>();
		lamp.put("DISABLED", true);
		lamp.put("OFFSET", "2");
		// A plain map with a Boolean and a String under the column keys.
		EAP.metadata.setDict("T6_LAMP", "a", lamp);
		Lamp read = (Lamp) EAP.metadata.getDictModel("T6_LAMP", "a", Lamp.class);
		assertTrue(read.isDisabled());
		assertEquals("2", read.getOffset());

		// Writing the read model back under b must give the same map as the original, so the
		// mapping holds in both directions.
		EAP.metadata.setDict("T6_LAMP", "b", read);
		assertEquals(lamp, EAP.metadata.getDictMap("T6_LAMP", "b"));
	}

	@Test
	public void cacheManagerLoadsAModuleAndReloadsAKind() {
		// Fills the cache for the portal module before the lookups below.
		DictionaryCacheManager.load("portal");
		// An int code finds the same entry as the string 2.
		assertEquals("女", DictionaryUtil.getInfoByKindAndCode("RECOGNIZE_SEX", 2));
		assertEquals("男", DictionaryUtil.getInfoByKindAndCode("RECOGNIZE_SEX", "1", "portal"));
		// Unknown codes and unknown kinds both give an empty string, not null.
		assertEquals("", DictionaryUtil.getInfoByKindAndCode("RECOGNIZE_SEX", "9"));
		assertEquals("", DictionaryUtil.getInfoByKindAndCode("T6_NONE", "1"));
		assertEquals(2, DictionaryUtil.getOneKind("RECOGNIZE_SEX").size());
		// The first row of the kind's list is the one with code 1.
		assertEquals("1", DictionaryUtil.getEveryKindIsAList("RECOGNIZE_SEX", "portal").get(0).get("CODE"));

		// Clears any T6_KIND rows left by an earlier run, so the size check below is exactly 1.
		EAP.jdbc.getTemplate("portal").update("delete from SYS_DICT_DATA where KIND = 'T6_KIND'");
		EAP.jdbc.getTemplate("portal").update("insert into SYS_DICT_DATA(KIND, CODE, INFO) values ('T6_KIND', 'A', '甲')");
		try {
			// reloadOneKind re-reads this kind from the portal database, which brings in the row
			// just inserted, and answers true.
			assertTrue(DictionaryCacheManager.reloadOneKind("portal", "T6_KIND"));
			assertEquals("甲", DictionaryUtil.getInfoByKindAndCode("T6_KIND", "A"));
			assertEquals(1, DictionaryUtil.getEveryKindIsAList("T6_KIND").size());
		} finally {
			// Removed in finally so a failed assertion leaves no T6_KIND rows behind.
			EAP.jdbc.getTemplate("portal").update("delete from SYS_DICT_DATA where KIND = 'T6_KIND'");
		}
	}
}
