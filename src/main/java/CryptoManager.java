import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts content with the licence's AES key. CBC content starts with a 16-byte IV (after the
 * 4-byte plain length, which the caller has already read); ECB content is the cipher text alone.
 */
public class CryptoManager {
	private SecretKeySpec key;

	public CryptoManager(byte[] key, String cipherMode) {
		this.key = new SecretKeySpec(key, "AES");
	}

	public void decrypt(InputStream in, OutputStream out, String cipherMode) throws Exception {
		Cipher cipher;
		if ("ECB".equalsIgnoreCase(cipherMode)) {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
		} else {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in.readNBytes(16)));
		}

		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			byte[] plain = cipher.update(buffer, 0, read);
			if (plain != null)
				out.write(plain);
		}
		out.write(cipher.doFinal());
		out.flush();
	}
}
