/*
 * Checks, under Robolectric, the helpers that features build on: XML rows with their attributes
 * and empty or malformed input, RSA password encryption against a freshly made key pair, the
 * guid-keyed session cipher, distance between coordinates, and how the server URL is put together.
 * The tests share no state except Parameter.SERVER_URL, which the last one sets.
 */
package net.peltevel;

import net.peltevel.common.SimpleEncoding;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules of the build's own classes that every feature rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void xmlRowsKeepColumnsInOrderWithEmptyCellsAndAttributes() throws Exception {
        HashMap<String, String> attrs = new HashMap<>();
        // readXmlData fills attrs from the root element and returns one String[] per r element
        // with one entry per c element, so rows can differ in length. Cells keep their surrounding
        // spaces, an empty c gives "", entities are decoded and CDATA is taken as it stands.
        ArrayList<String[]> rows = XmlParser.readXmlData(
                "<data qjlx=\"事假,病假\"><r><c> 王五 </c><c></c><c>a&amp;b&lt;c</c></r><r><c><![CDATA[x;y]]></c></r></data>", attrs);
        assertEquals(2, rows.size());
        assertArrayEquals(new String[]{" 王五 ", "", "a&b<c"}, rows.get(0));
        assertArrayEquals(new String[]{"x;y"}, rows.get(1));
        assertEquals("事假,病假", attrs.get("qjlx"));
        rows.remove(0); // callers change the list they get
    }

    @Test
    public void xmlHeadCodeAndBlankGiveNoRowsButMalformedThrows() throws Exception {
        // A head element, an empty string and an empty data element all give an empty list rather
        // than null or an exception; unbalanced tags are what makes the parser throw.
        assertTrue(XmlParser.readXmlData("<head>2</head>").isEmpty());
        assertTrue(XmlParser.readXmlData("").isEmpty());
        assertTrue(XmlParser.readXmlData("<data/>").isEmpty());
        try {
            XmlParser.readXmlData("<data><r><c>x</r></data>");
            fail("malformed XML must throw");
        } catch (Exception expected) {
        }
    }

    @Test
    public void rsaEncryptedPasswordDecryptsWithTheServersPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // With a 1024-bit key, PKCS#1 padding leaves room for 117 bytes of payload; the GBK
        // password here is 7 bytes (2 × 2 for the two characters, plus 3).
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Charset gbk = Charset.forName("GBK");
        // Both sides use GBK, and the standard RSA/ECB/PKCS1Padding cipher must recover exactly
        // the bytes that encryptData sent.
        byte[] sent = RSAUtils.encryptData("密码pw1".getBytes(gbk), RSAUtils.getPublicKey(pair.getPublic().getEncoded()));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("密码pw1", new String(cipher.doFinal(sent), gbk));
    }

    @Test
    public void sessionFileCipherRoundTripsOnlyWithTheSameGuid() throws Exception {
        byte[] data = "zhangsan,SID=1".getBytes("UTF-8");
        byte[] enc = new SimpleEncoding("a1b2c3").encrypt(data);
        assertArrayEquals(data, new SimpleEncoding("a1b2c3").decrypt(enc));
        // A wrong guid may throw or may return other bytes; on a throw wrong stays null, and
        // Arrays.equals(data, null) is false, so the assert passes either way.
        byte[] wrong = null;
        try {
            wrong = new SimpleEncoding("other").decrypt(enc);
        } catch (Exception expected) {
        }
        assertFalse(java.util.Arrays.equals(data, wrong));
    }

    @Test
    public void distanceBetweenKnownPoints() {
        // 0.001 degree of latitude is about 111 m; Shanghai to Beijing about 1068 km
        assertEquals(111, UITools.getDistance(121.47, 31.23, 121.47, 31.231), 1);
        assertEquals(1068, UITools.getDistance(121.4737, 31.2304, 116.4074, 39.9042) / 1000, 5);
    }

    @Test
    public void serverUrlKeepsTheTwoCharacterSegmentAndDropsPort80() {
        // A port other than 80 is kept after the host, and "/oa/" is appended.
        Parameter.setServerUrl("oa.test.example", "8080");
        assertEquals("http://oa.test.example:8080/oa/", Parameter.SERVER_URL);
        Parameter.setServerUrl("oa.example.com", "80");
        // Port 80 is left out of the URL, so cutting the last four characters ("/oa/") leaves the
        // bare site root.
        assertEquals("http://oa.example.com/oa/", Parameter.SERVER_URL);
        // site root and websocket as their callers cut them
        assertEquals("http://oa.example.com", Parameter.SERVER_URL.substring(0, Parameter.SERVER_URL.length() - 4));
    }
}
