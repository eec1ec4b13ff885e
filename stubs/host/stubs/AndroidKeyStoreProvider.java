// Stand-in for the phone's key store, the "AndroidKeyStore" security provider, which is a device
// service that Robolectric lacks. The host installs it as the phone does, with
// Security.addProvider. It keeps the AES keys it generates by their alias, for the life of the
// process, and serves the AES/CBC/PKCS7Padding cipher that the phone's providers offer (the JDK's
// AES/CBC/PKCS5Padding, the same padding for 16-byte blocks).
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Keys live only in this map for the life of the process, so unlike the phone's key store
     * nothing here survives a restart.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the phone's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", Pkcs7Cipher.class.getName());
    }

    /** Generates an AES key of the spec's size (256 bits when it gives none) under its alias. */
    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the spec's alias and key size are used; the purposes, block modes and paddings
            // it names are not enforced as the phone's key store enforces them.
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            // The key is a plain SecretKeySpec whose bytes can be read back with getEncoded,
            // unlike a phone key store key, whose material stays inside the device and whose
            // getEncoded gives null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    /** The keys generated so far, by alias; there is nothing to load. Other calls are not served. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        /**
         * Deleting an entry throws here, whereas the phone's key store removes it.
         */
        @Override
        public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** AES/CBC/PKCS7Padding through the JDK's AES/CBC/PKCS5Padding. */
    public static final class Pkcs7Cipher extends CipherSpi {
        private final Cipher cipher;

        public Pkcs7Cipher() throws GeneralSecurityException {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            // The caller's IV goes straight to the JDK cipher, whereas the phone's key store by
            // default refuses a caller-supplied IV for encryption and makes its own.
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }

        @Override
        protected int engineGetBlockSize() { return cipher.getBlockSize(); }
        @Override
        protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        @Override
        protected byte[] engineGetIV() { return cipher.getIV(); }
        @Override
        protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }
        @Override
        protected void engineSetMode(String mode) { }
        @Override
        protected void engineSetPadding(String padding) { }
    }
}
