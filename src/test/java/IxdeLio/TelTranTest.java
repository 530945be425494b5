/*
 * Checks TelTran end to end against messages built the way the platform builds them. Before each
 * test, the reply is decrypted into a fresh key file in a temporary folder, so every test starts
 * with keys installed. Expected ciphertexts are rebuilt with the XOR encoder and Des, and each
 * test reads the outcome from LastResult or LastErrMsg.
 */
package IxdeLio;

import static org.junit.Assert.*;

import IxdeLio.util.Des;
import IxdeLio.util.GetKey;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TelTranTest {
	static final String MASTER = "MASTER_KEY_PLACEHOLDER";
	static final String KEYS = "PinKey=0123456789ABCDEF&MacKey=FEDCBA9876543210";
	/**
	 * The reply ends in END and is encoded under MASTER, as an incoming message would be.
	 */
	static final String REPLY = encode("MerID=123&" + KEYS + "&TransType=01END", MASTER);    // the platform's key-exchange reply

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit makes a new test object for each test, so no TelTran state carries between tests.
	 */
	TelTran tel = new TelTran();
	String keyFile;

	// as the platform encodes: each char XORed with the key, as two upper-case hex digits
	static String encode(String text, String key) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
			out.append(String.format("%02X", text.charAt(i) ^ key.charAt(i % key.length())));
		return out.toString();
	}

	@Before
	public void installKeysFromThePlatformsReply() {
		keyFile = new File(tmp.getRoot(), "key.txt").getPath();
		// A reply carrying PinKey and MacKey makes DecryptMsg write them to keyFile and return
		// true.
		assertTrue(tel.DecryptMsg(REPLY, keyFile));
	}

	@Test
	public void keyExchangeReplyWritesTheKeyFile() {
		assertEquals("MerID=123&RetCode=00&TransType=11", tel.LastResult);
		// The key file holds the two keys plus END, XOR-encoded under a second key constant.
		assertEquals(encode(KEYS + "END", "LOCAL_KEY_PLACEHOLDER"), new GetKey(keyFile).getkeystr());

		// A path inside a folder that does not exist cannot be written, so installing fails.
		String unwritable = new File(tmp.getRoot(), "none/key.txt").getPath();
		assertFalse(tel.DecryptMsg(REPLY, unwritable));
		assertEquals("UpdateKey error", tel.LastErrMsg);
	}

	@Test
	public void messageEncryptsWithTheInstalledKeysAndDecryptsBack() throws Exception {
		String msg = "UserID=12345&Amount=100&TransType=10";
		assertTrue(tel.EncryptMsg(msg, keyFile));
		String cipher = tel.LastResult;
		String pin = tel.ascTObcd("0123456789ABCDEF");
		// The user ID field is the 16-char block 0512345F FFFFFFFF, with 05 matching the five
		// digits of 12345. Each 8-char half is DES-encrypted under the PIN key into 16 hex chars.
		String userID = new Des().des("0512345F", pin, 1) + new Des().des("FFFFFFFF", pin, 1);
		assertTrue(cipher.startsWith(encode("UserID=" + userID + "&Amount=100&TransType=10", MASTER)));
		// 7 chars of "UserID=", 32 of encrypted ID, 24 of "&Amount=100&TransType=10", a 16-char
		// MAC and "END" make 82 chars, each written as two hex digits.
		assertEquals(2 * (7 + 32 + 24 + 16 + 3), cipher.length());

		assertTrue(tel.DecryptMsg(cipher, keyFile));
		assertEquals(msg, tel.LastResult);

		// A two-digit ID gives a block that is mostly padding, and the round trip must still
		// return it.
		assertTrue(tel.EncryptMsg("UserID=12&Amount=100&TransType=10", keyFile));    // shorter than the 16-char block
		assertTrue(tel.DecryptMsg(tel.LastResult, keyFile));
		assertEquals("UserID=12&Amount=100&TransType=10", tel.LastResult);
	}

	@Test
	public void refundPutsTheMerchantIdBeforeTheCipherText() throws Exception {
		String msg = "MerID=888&Amount=100&TransType=14";
		assertTrue(tel.EncryptMsg(msg, keyFile));
		// For TransType=14 the merchant ID goes in front in plain text, and the rest is only
		// XOR-encoded, with no MAC before END.
		assertEquals("888" + encode(msg + "END", MASTER), tel.LastResult);
	}

	@Test
	public void exitMessageWithoutMacDecrypts() throws Exception {
		String msg = "MerID=123&RetCode=00&TransType=11";
		// TransType=11 decrypts with no MAC between the text and END.
		assertTrue(tel.DecryptMsg(encode(msg + "END", MASTER), keyFile));
		assertEquals(msg, tel.LastResult);
	}

	@Test
	public void missingKeyFileIsRefused() throws Exception {
		String missing = new File(tmp.getRoot(), "none.txt").getPath();
		assertTrue(tel.EncryptMsg("UserID=12345&Amount=100&TransType=10", keyFile));
		String cipher = tel.LastResult;

		assertFalse(tel.EncryptMsg("UserID=12345&Amount=100&TransType=10", missing));
		assertEquals("KeyFile is error", tel.LastErrMsg);
		// Clearing the message shows that DecryptMsg sets it itself rather than leaving the
		// earlier one.
		tel.LastErrMsg = "";
		assertFalse(tel.DecryptMsg(cipher, missing));
		assertEquals("KeyFile is error", tel.LastErrMsg);
	}

	@Test
	public void changedMacIsRefused() throws Exception {
		assertTrue(tel.EncryptMsg("UserID=12345&Amount=100&TransType=10", keyFile));
		String cipher = tel.LastResult;
		// The last six hex digits are END, so the digit just before them belongs to the MAC.
		int i = cipher.length() - 7;    // last hex digit of the MAC, before END
		// Swapping 0 for 1, and anything else for 0, always changes the digit.
		cipher = cipher.substring(0, i) + (cipher.charAt(i) == '0' ? '1' : '0') + cipher.substring(i + 1);

		assertFalse(tel.DecryptMsg(cipher, keyFile));
		assertEquals("Error in DecryptMsg procedure (MAC error).", tel.LastErrMsg);
	}

	@Test
	public void doPrintAppendsToLogTxt() throws Exception {
		// doPrint writes to log.txt in the working directory. Only its last line is checked, and
		// the file is deleted even if the test fails.
		File log = new File("./log.txt");
		try {
			TelTran.doPrint("logged line");
			List<String> lines = Files.readAllLines(log.toPath());
			assertEquals("logged line", lines.get(lines.size() - 1));
		} finally {
			log.delete();
		}
	}
}
