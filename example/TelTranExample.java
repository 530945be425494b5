import IxdeLio.TelTran;

// Runs TelTran as a terminal's program does: installs keys, then encrypts and decrypts each message given.
// The key-exchange reply below stands in for the payment platform, a server that is not here:
// the example plays the platform's part for that one reply and no more.
public class TelTranExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: java -cp target/classes example/TelTranExample.java <key file> <message> ...");
			return;
		}
		String strKeyPath = args[0];
		String strMastKey = "MASTER_KEY_PLACEHOLDER";
		String strReply = "MerID=123&PinKey=0123456789ABCDEF&MacKey=FEDCBA9876543210&TransType=01END";
		String strHex = "";
		TelTran tel = new TelTran();

		//the platform's reply: each char XORed with the master key, as upper-case hex
		for (int i = 0; i < strReply.length(); i++) {
			// i % length repeats the key across the longer reply, and each char becomes two hex
			// digits.
			strHex = strHex + String.format("%02X", strReply.charAt(i) ^ strMastKey.charAt(i % strMastKey.length()));
		}
		// Key exchange must come first: decrypting the reply writes the key file that the later
		// encrypt and decrypt calls read.
		print("key exchange", tel.DecryptMsg(strHex, strKeyPath), tel);

		for (int i = 1; i < args.length; i++) {
			System.out.println("message: " + args[i]);
			// Only a successful encrypt is decrypted back from LastResult.
			if (print("encrypted", tel.EncryptMsg(args[i], strKeyPath), tel)) {
				print("decrypted", tel.DecryptMsg(tel.LastResult, strKeyPath), tel);
			}
		}
	}

	private static boolean print(String step, boolean isOK, TelTran tel) {
		System.out.println(step + ": " + (isOK ? tel.LastResult : tel.LastErrMsg));
		return isOK;
	}
}
