/*
 * Static helper for a PDF signing component. It holds the shared timestamp-service settings and
 * working directory, message templates for SignException, and helpers that read files and
 * certificates, copy and move files, and remove signature fields from a PDF form. The mutable
 * static settings start as null and are filled by either loadProperty overload, which must run
 * before getDocumentPath or the timestamp fields return anything useful. Errors are raised through
 * throwSignException, which records the class, method and line of whichever helper called it. The
 * two field-removal methods work together: removeField unlinks the field from the form tree, then
 * calls removeWidgets to take its widgets off their pages.
 */
package com.ellazo.eds.utils;

import com.ellazo.eds.SignException;
import com.sg.openews.api.exception.SGCryptoException;
import com.sg.openews.api.key.SGCertificate;
import com.sg.openews.api.key.SGCertificateFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import secureblackbox.Base.SBUtils;
import secureblackbox.Base.TElMemoryStream;
import secureblackbox.Base.TElX509Certificate;

/**
 * Every field below is a public, non-final static, so all callers in the process share one set of
 * values, and a later loadProperty call overwrites earlier ones.
 */
public class SignUtils {
    /**
     * Filled from the TSA_URL, TSA_USERNAME and TSA_PASSWORD keys, from the properties file or the
     * environment; loadProperty refuses to finish if any of these three is null or empty.
     */
    public static String TIMESTAMP_URL; // Timestamp URL
    public static String TIMESTAMP_USERNAME; // Timestamp Username
    public static String TIMESTAMP_PASSWORD; // Timestamp Password

    /**
     * Filled from the SIGN_TSA_* keys in the same way, but loadProperty does not check them, so
     * these may stay null after a successful load.
     */
    public static String SIGNING_TIMESTAMP_URL; // Signing Timestamp URL
    public static String SIGNING_TIMESTAMP_USERNAME; // Signing Timestamp Username
    public static String SIGNING_TIMESTAMP_PASSWORD; // Signing Timestamp Password

    /**
     * Filled from DOC_DIR, which must be non-empty for loadProperty to succeed; getDocumentPath
     * returns it.
     */
    public static String WORK_DOCUMENT_PATH; // document path

    /**
     * The leading slash makes the path absolute on the classpath when it is given to
     * SignUtils.class.getResourceAsStream, as loadLicenseKey does.
     */
    public static String license_file = "/com/ellazo/eds/resource/license"; // license file
    public static String trustedCert_file = "/com/ellazo/eds/resource/trustedcertificate.pem"; // trusted certificate file

    /* 에러메시지 */
    public static String ERROR_VALID_LICENSEKEY_FILE = "licenseKey file not found.";
    /**
     * Templates ending in %s are meant for String.format; for example, ERROR_PRE_PDF_READ with
     * "a.pdf" gives "PDF file read error. : a.pdf", which the file readers raise with code 2003.
     */
    public static String ERROR_VALID_DOCFILEPATH = "docFilePath is invalid.. : %s";
    public static String ERROR_VALID_SIGNIMGPATH = "signImgPath is invalid.. : %s";
    public static String ERROR_VALID_SIGNER = "signer is invalid.. : %s";
    public static String ERROR_VALID_SIGN_REASON = "sign reason is invalid.. : %s";
    public static String ERROR_VALID_CERTPFXDATA = "certPfxData is invalid.. : %s";

    public static String ERROR_VALID_CACERTPATH = "caCertPath is invalid.. : %s";

    public static String ERROR_VALID_PASSWORD = "password is invalid.. : %s";
    public static String ERROR_VALID_DOCID = "DocId is invalid.. : %s";
    public static String ERROR_VALID_FIELDNAME = "signature field name is invalid.. : %s";
    public static String ERROR_VALID_TEMPFILEPATH = "tempFilePath is invalid.. : %s";
    public static String ERROR_VALID_CERTDATA = "cert data is invalid.. : %s";
    public static String ERROR_VALID_P7_MESSAGE = "p7 message is invalid.. : %s";
    public static String ERROR_VALID_SIGNERID = "Signer ID is invalid.. : %s";
    public static String ERROR_VALID_STATE_ENC = "encrypted state is invalid.. : %s";
    public static String ERROR_VALID_SIGN_CONFIG = "sign config file not found.";
    public static String ERROR_VALID_TSA_URL = "timestamp url not found.";
    public static String ERROR_VALID_TSA_USERNAME = "timestamp username not found.";
    public static String ERROR_VALID_TSA_PASSWORD = "timestamp password not found.";
    public static String ERROR_VALID_TEMP_PATH = "copy files path not found.";
    public static String ERROR_VALID_FONT_PATH = "font files path not found.";
    public static String ERROR_VALID_SIGNATURE = "the signature is not validate. : %s";

    public static String ERROR_VALID_INPUDATA = "Input data is invalid. : %s";
    public static String ERROR_VALID_DOC_SIGNED = "This document doesn't signed. ";

    public static String ERROR_VALID_DOC_COUNT = "There is no Document input : %s";

    public static String ERROR_PRE_UNDEFINED_FIELD = "Undefined Signature field name. : %s";
    public static String ERROR_PRE_FILE_COPY = "PDF TempFile copy error. : %s";
    public static String ERROR_PRE_PDF_FILE_NOT_FOUND = "PDF file not found . : %s";
    public static String ERROR_PRE_PDF_READ = "PDF file read error. : %s";
    public static String ERROR_PRE_SIGNATURE_INVALID = "signature is invalid.. validity : %s";
    public static String ERROR_PRE_FILE_REMOVE = "failed to delete file.";
    /**
     * Takes two arguments; fileMove passes the exception's simple class name, then its message.
     */
    public static String ERROR_PRE_FILE_MOVE = "failed to move file. %s : %s";

    public static String ERROR_PRE_BEGIN_PROCESS = "fail to begin process. : %s";
    public static String ERROR_PRE_END_PROCESS = "fail to end process. : %s";

    public static String ERROR_PRE_FILE_STREAM = "Memory Stream Data is NULL.";
    public static String ERROR_PRE_WIDGET_TEXT = "An Error occurred when adding Widget Text.";
    public static String ERROR_PRE_SIGN_PROGRESS = "Signing is currently in progress";
    public static String ERROR_PRE_ALREADY_FIELD_NAME = "Signature field name already exists. : %s";
    public static String ERROR_PRE_FILE_LOCKED = "Locked document can not be signed.";

    public static String ERROR_PDF_DOC_NULL = "PDF Document is NULL.";

    public static String ERROR_LOAD_CERT_FILE = "failed to read certificate. %s";
    /**
     * Callers format this with the integer result of the certificate loader, so a non-zero code
     * shows up as decimal text in the message.
     */
    public static String ERROR_LOAD_CERTIFICATE = "failed to load certificate. %s";
    public static String ERROR_INVALID_PASSWORD = "Invalid password. %s";

    public static String ERROR_END_PDF_WRITE = "PDF file write error. : '%s'";
    public static String ERROR_END_FILE_COPY = "PDF OriginFile copy error. : %s";
    public static String ERROR_END_CERT_INVALID = "This Certificate is invalid. : %s";

    public static String ERROR_END_STORAGE_ERROR = "CertStorage Error. : %s";
    public static String ERROR_END_CHAIN_UNVALIDATED = "Chain unvalidated. : %s";
    public static String ERROR_END_BAD_ASYNC = "Bad Asyncronous";
    public static String ERROR_END_FILE_CLOSE = "Document File close Error";

    /* 인증서 검증 에러 메시지 */
    public static String VALID_FAILED_BAD_DATA = "Invalid certificate format or certificate is corrupted.";
    /**
     * These texts have no %s placeholder, so they are complete messages as they stand.
     */
    public static String VALID_FAILED_REVOKED = "Certificate is revoked by Issuer.";
    public static String VALID_FAILED_NOT_YET_VALID = "Certificate is not valid yet.";
    public static String VALID_FAILED_EXPIRED = "Certificate is expired.";
    public static String VALID_FAILED_INVALID_SIGNATURE = "Certificate contains invalid digital signature, it could be corrupted.";
    public static String VALID_FAILED_UNKNOWN_CA = "Issuer (CA) certificate was not found.";
    public static String VALID_FAILED_CA_UNAUTHORIZED = "Issuer (CA) certificate was found but its key usage fields don't allow use of this certificate for signing other certificates.";
    public static String VALID_FAILED_CRL_NOT_VERIFIED = "Certificate Revocation List for this certificate could not be retrieved and/or validated.";
    public static String VALID_FAILED_OCSP_NOT_VERIFIED = "OCSP response for this certificate could not be retrieved and/or validated.";
    public static String VALID_FAILED_IDENTITY_MISMATCH = "Provided certificate doesn't include the specified name and / or IP address.";
    public static String VALID_FAILED_NO_KEY_USAGE = "Provided certificate may not be used for chosen activity .";
    public static String VALID_FAILED_BLOCKED = "Provided certificate has been found in the list of blocked certificates.";
    public static String VALID_FAILED_FAILURE = "Validation took too long, aborted.";
    public static String VALID_FAILED_CHAIN_LOOP = "Certificate chain includes a loop. Further validation is not possible.";
    public static String VALID_FAILED_WEAK_ALGORITHM = "One of certificates is signed using the weak hash algorithm.";

    /**
     * X.509 인증서에서 주체 DN, 이메일, 유효기간 시작/종료, 서명 알고리즘을 가져온다.
     *
     * @param certByte
     * @return 저장 정보 스트링 배열
     */
    public static String[] parseCertificate(byte[] certByte) {
        // Slot order: 0 subject DN, 1 e-mail, 2 validity start, 3 validity end, 4 signature
        // algorithm name. A null input returns this array with all five slots null.
        String[] result = new String[5];
        SGCertificate cert = null;
        if (certByte != null) {
            try {
                // If the certificate cannot be built or a date does not parse, the array comes
                // back with only the slots filled so far; for example, a bad start date leaves
                // slot 0 set and slots 1 to 4 null.
                cert = SGCertificateFactory.getInstance().generateCertificate(certByte);
                result[0] = cert.getSubjectDN();
                // The certificate dates are expected as fourteen-digit yyyyMMddHHmmss text and are
                // rewritten with dashes, a space and colons. New formatters are made on each call,
                // so nothing is shared between threads here.
                SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat transFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date datetype = transFormat.parse(cert.getStartDate());
                result[2] = transFormat2.format(datetype);
                datetype = transFormat.parse(cert.getEndDate());
                result[3] = transFormat2.format(datetype);
                result[4] = cert.getSigAlgName();
            } catch (SGCryptoException | ParseException e) {
                return result;
            }
            // The e-mail lookup is kept in its own try so that a missing extension, a missing
            // subject alternative name or a non-string value clears only slot 1 and keeps the
            // other four.
            try {
                Hashtable<?, ?> ht = cert.getExtension().getSubjectAltName();
                result[1] = (String) ht.get("email");
            } catch (Exception e) {
                result[1] = null;
            }
        }
        return result;
    }

    /**
     * Prints to stdout how the text looks when it is encoded in one charset and decoded in
     * another. It tries every ordered pair of distinct names, so the five names give 5 × 4 = 20
     * lines.
     */
    public static void charsetFind(String buf) {
        try {
            String[] charset = { "EUC-KR", "KSC5601", "ISO-8859-1", "UTF-8", "ASCII" };
            for (int i = 0; i < charset.length; i++) {
                for (int j = 0; j < charset.length; j++) {
                    if (i == j)
                        continue;
                    System.out.print(charset[i] + "->" + charset[j] + ":");
                    // buf.getBytes(charset[i]) encodes the text, and the String constructor
                    // decodes those bytes as charset[j]. An unsupported name throws, is printed by
                    // the catch, and stops all remaining pairs.
                    System.out.println(new String(buf.getBytes(charset[i]), charset[j]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 경로에서 파일을 읽어 TElMemoryStream 형으로 변환한다.
     *
     * @param fileName 문서의 경로와 파일 이름
     * @return TElMemoryStream 형의 문서 내용
     * @throws SignException
     */
    public static TElMemoryStream getFileStream(String fileName) throws SignException {
        // Reads the whole file into memory and wraps it in a memory stream, so file size is
        // limited by the heap and by the array limit.
        TElMemoryStream readstream = null;
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            // throwSignException always throws, so execution never goes on with a null stream; a
            // missing file is reported with code 2003.
            throwSignException(String.format(SignUtils.ERROR_PRE_PDF_READ, fileName), 2003);
        }
        byte[] docBin = SBUtils.streamToBuffer(is, 0);
        // Wraps the full buffer, from offset 0 for docBin.length bytes.
        readstream = new TElMemoryStream(docBin, 0, docBin.length);
        try {
            // A failure to close is reported with code 4006 even though the data was already read,
            // so the caller gets no stream in that case.
            is.close();
        } catch (IOException e) {
            throwSignException(SignUtils.ERROR_END_FILE_CLOSE, 4006);
        }
        return readstream;
    }

    /**
     * 경로에서 파일을 읽어 byte[] 형으로 변환한다.
     *
     * @param fileName 문서의 경로와 파일 이름
     * @return byte[] 형의 문서 내용
     * @throws SignException
     */
    public static byte[] getFileByte(String fileName) throws SignException {
        // Does the same read as getFileStream, with the same error codes, but returns the raw
        // bytes without wrapping them.
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            throwSignException(String.format(SignUtils.ERROR_PRE_PDF_READ, fileName), 2003);
        }
        byte[] docBin = SBUtils.streamToBuffer(is, 0);

        try {
            is.close();
        } catch (IOException e) {
            throwSignException(SignUtils.ERROR_END_FILE_CLOSE, 4006);
        }
        return docBin;
    }

    /**
     * 파일 복사
     *
     * @param inFileName  복사될 문서의 이름
     * @param outFileName 복사할 이름
     * @throws IOException
     */
    public static void fileCopy(String inFileName, String outFileName) throws IOException {
        // Try-with-resources closes both files on success or failure; the output is opened in "rw"
        // mode, so it is created if it does not exist.
        try (RandomAccessFile inputFile = new RandomAccessFile(inFileName, "r"); // 읽기 포인터
             RandomAccessFile outputFile = new RandomAccessFile(outFileName, "rw")) { // 쓰기 포인터
            byte[] buf = new byte[1024];
            int r;
            // Truncating first matters when the target already exists: with a 5000-byte old target
            // and a 3000-byte source, skipping this would leave 2000 stale bytes at the end.
            outputFile.setLength(0);
            // Copies in 1024-byte chunks until read returns -1 at end of file; a 2500-byte source
            // is copied as 1024, 1024 and 452 bytes.
            do {
                r = inputFile.read(buf);
                if (r > 0)
                    outputFile.write(buf, 0, r);
            } while (r > 0);
        }
    }

    /**
     * 파일 이동 (이전 파일 삭제)
     *
     * @param inFileName  이동될 문서의 이름
     * @param outFileName 이동할 이름
     */
    public static void fileMove(String inFileName, String outFileName) throws SignException {
        // REPLACE_EXISTING overwrites any file already at the target path instead of failing.
        try {
            Files.move(Paths.get(inFileName), Paths.get(outFileName), StandardCopyOption.REPLACE_EXISTING);
            // Also deletes the source path and a sibling file named the source path plus "_xml".
            // The boolean results of both deletes are ignored, so a file that is absent does not
            // cause an error.
            new File(inFileName).delete();
            new File(inFileName + "_xml").delete();
        } catch (IOException e) {
            // Only an IOException from the move reaches here; it is reported with code 2006, and
            // the message carries the exception's class name and text.
            throwSignException(String.format(ERROR_PRE_FILE_MOVE, e.getClass().getSimpleName(), e.getMessage()), 2006);
        }
    }

    /**
     * byte[] 형태의 인증서를 얻어와 TElX509Certificate 형태로 변환한다.
     *
     * @param cert 인증서(PFX)의 byte[]
     * @param pwd  인증서(PFX)의 비밀번호
     * @return X509Certificate 타입의 인증서
     * @throws SignException
     */
    public static TElX509Certificate loadCert(byte[] cert, String pwd) throws SignException {
        // loadFromBufferAuto works out the certificate format itself and uses the password where
        // the format needs one. A non-zero return means failure and is put into the message with
        // code 3000. A null cert throws NullPointerException at cert.length.
        TElX509Certificate certificate = new TElX509Certificate();
        int loadCheck = certificate.loadFromBufferAuto(cert, 0, cert.length, pwd);
        if (loadCheck != 0) {
            throw new SignException(String.format(ERROR_LOAD_CERTIFICATE, loadCheck), 3000);
        }
        return certificate;
    }

    /**
     * path 로부터 인증서를 읽어 TElX509Certificate 형태로 변환한다. 디렉토리 경로/인증서명 형태로 작성한다.
     *
     * @param pfxPath 인증서(PFX)의 위치(디렉토리/인증서명 형태)
     * @param pwd     인증서(PFX)의 비밀번호
     * @return X509Certificate 타입의 인증서
     * @throws SignException
     */
    public static TElX509Certificate loadCertPath(String pfxPath, String pwd) throws SignException {
        // The buffer is sized from File.length() cast to int, and the file is read into it with a
        // single read call.
        byte[] certBuffer = null;
        FileInputStream certStream = null;
        try {
            File cert = new File(pfxPath);
            certStream = new FileInputStream(cert);
            int certByteLength = (int) cert.length();
            certBuffer = new byte[certByteLength];
            certStream.read(certBuffer, 0, certByteLength);
            certStream.close();
        } catch (IOException e) {
            // Any IOException here, including a missing file, becomes code 3000; a PFX that cannot
            // be parsed becomes 3001, which lets callers tell a read failure from a load failure.
            throw new SignException(String.format(ERROR_LOAD_CERT_FILE, pfxPath), 3000);
        }

        TElX509Certificate certificate = new TElX509Certificate();
        // Unlike loadCert, this always treats the bytes as PFX instead of detecting the format.
        int loadCheck = certificate.loadFromBufferPFX(certBuffer, 0, certBuffer.length, pwd);
        if (loadCheck != 0) {
            throw new SignException(String.format(ERROR_LOAD_CERTIFICATE, loadCheck), 3001);
        }
        return certificate;
    }

    /**
     * 호출한 위치(클래스.메서드, 줄 번호)를 담은 SignException 을 만들어 던진다.
     *
     * @param msg  추가된 메시지
     * @param code 에러 코드
     * @throws SignException
     */
    public static void throwSignException(String msg, int code) throws SignException {
        // Walks the current thread's stack and takes the frame right after the first one named
        // throwSignException, which is the caller. For example, a call from getFileByte records
        // "com.ellazo.eds.utils.SignUtils.getFileByte" and the line of that call. This depends on
        // the method's own frame being on the stack under this exact name, so renaming it breaks
        // the lookup.
        int lineNumber = 0;
        StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
        int currentIndex = -1;
        for (int i = 0; i < stackTraceElement.length; i++) {
            if (stackTraceElement[i].getMethodName().compareTo("throwSignException") == 0) {
                currentIndex = i + 1;
                break;
            }
        }
        lineNumber = stackTraceElement[currentIndex].getLineNumber();
        String method = stackTraceElement[currentIndex].getClassName() + "."
                + stackTraceElement[currentIndex].getMethodName();

        // The method is declared void but always ends by throwing, so code after a call to it
        // never runs.
        throw new SignException(msg, code, method, lineNumber);
    }

    /**
     * 호출한 위치(클래스.메서드, 줄 번호)를 담은 SignException 을 만들어 던진다.
     *
     * @param msg 추가된 메시지
     * @throws SignException
     */
    public static void throwSignException(String msg) throws SignException {
        // Finds the caller the same way as the overload above, but builds the SignException
        // without an error code.
        int lineNumber = 0;
        StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
        int currentIndex = -1;
        for (int i = 0; i < stackTraceElement.length; i++) {
            if (stackTraceElement[i].getMethodName().compareTo("throwSignException") == 0) {
                currentIndex = i + 1;
                break;
            }
        }
        lineNumber = stackTraceElement[currentIndex].getLineNumber();
        String method = stackTraceElement[currentIndex].getClassName() + "."
                + stackTraceElement[currentIndex].getMethodName();

        throw new SignException(msg, method, lineNumber);
    }

    /**
     * 라이선스 파일에서 라이선스 키를 불러온다.
     *
     * @throws SignException
     */
    public static String loadLicenseKey(String license) throws SignException {
        // Resolves the name against SignUtils.class, so a path with a leading slash is looked up
        // from the classpath root.
        InputStream is = SignUtils.class.getResourceAsStream(license);
        byte[] buff = null;
        buff = SBUtils.streamToBuffer(is, 0);
        try {
            is.close();
        } catch (IOException e) {
            // Only a failure to close is mapped to code 1000 here.
            throwSignException(SignUtils.ERROR_VALID_LICENSEKEY_FILE, 1000);
        }

        // Decodes with the platform default charset, so a key with non-ASCII bytes may read
        // differently on other systems.
        return new String(buff);
    }

    /**
     * 프로퍼티 파일에서 설정을 읽어 온다.
     *
     * @throws SignException
     */
    public static void loadProperty(String path) throws SignException {
        // path is joined straight to "eds.properties" with no separator added, so it must end with
        // one: "/opt/conf/" gives "/opt/conf/eds.properties", while "/opt/conf" gives
        // "/opt/confeds.properties".
        try {
            String appConfigPath = path + "eds.properties"; // properties 파일 경로
            System.out.println(appConfigPath);
            Properties prop = new Properties();
            // If the file cannot be opened or loaded, the catch below reloads all seven settings
            // from environment variables with the same key names, replacing any values set before.
            try (FileInputStream in = new FileInputStream(appConfigPath)) {
                prop.load(in);
            }
            System.out.println("Read properties as a file.");
            // getProperty returns null for an absent key. A file that exists but lacks a key does
            // not trigger the environment fallback; the value stays null and fails validation
            // below.
            TIMESTAMP_URL = prop.getProperty("TSA_URL");
            TIMESTAMP_USERNAME = prop.getProperty("TSA_USERNAME");
            TIMESTAMP_PASSWORD = prop.getProperty("TSA_PASSWORD");
            SIGNING_TIMESTAMP_URL = prop.getProperty("SIGN_TSA_URL");
            SIGNING_TIMESTAMP_USERNAME = prop.getProperty("SIGN_TSA_USERNAME");
            SIGNING_TIMESTAMP_PASSWORD = prop.getProperty("SIGN_TSA_PASSWORD");
            WORK_DOCUMENT_PATH = prop.getProperty("DOC_DIR");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Read properties as system environment variables.");
            TIMESTAMP_URL = System.getenv("TSA_URL");
            TIMESTAMP_USERNAME = System.getenv("TSA_USERNAME");
            TIMESTAMP_PASSWORD = System.getenv("TSA_PASSWORD");
            SIGNING_TIMESTAMP_URL = System.getenv("SIGN_TSA_URL");
            SIGNING_TIMESTAMP_USERNAME = System.getenv("SIGN_TSA_USERNAME");
            SIGNING_TIMESTAMP_PASSWORD = System.getenv("SIGN_TSA_PASSWORD");
            WORK_DOCUMENT_PATH = System.getenv("DOC_DIR");
        }

        // The checks run in order, and the first null or empty value raises its own code: URL
        // 1015, username 1016, password 1017, DOC_DIR 1018.
        if (TIMESTAMP_URL == null || TIMESTAMP_URL.equals("")) {
            throwSignException(SignUtils.ERROR_VALID_TSA_URL, 1015);
            return;
        }
        if (TIMESTAMP_USERNAME == null || TIMESTAMP_USERNAME.equals("")) {
            throwSignException(SignUtils.ERROR_VALID_TSA_USERNAME, 1016);
            return;
        }
        if (TIMESTAMP_PASSWORD == null || TIMESTAMP_PASSWORD.equals("")) {
            throwSignException(SignUtils.ERROR_VALID_TSA_PASSWORD, 1017);
            return;
        }
        if (WORK_DOCUMENT_PATH == null || WORK_DOCUMENT_PATH.equals("")) {
            throwSignException(SignUtils.ERROR_VALID_TEMP_PATH, 1018);
            return;
        }

    }

    /**
     * 프로퍼티 파일에서 설정을 읽어 온다.
     *
     * @throws SignException
     */
    public static void loadProperty() throws SignException {
        // Does the same load as loadProperty(String), but looks for eds.properties in the
        // classpath root directory instead of a given path.
        try {
            String rootPath = "";

            try {
                // If the context loader has no "/" resource, getResource returns null and getPath
                // throws; the catch then asks this class's loader for "" instead.
                rootPath = Thread.currentThread().getContextClassLoader().getResource("/").getPath();
            } catch (Exception e) {
                ClassLoader loader = SignUtils.class.getClassLoader();
                // The resource URL's path part is the folder for FileInputStream, as above.
                rootPath = loader.getResource("").getPath();
            }

            String appConfigPath = rootPath + "eds.properties";
            // Resource URL paths are percent-encoded, so "/my%20app/classes/" must become "/my
            // app/classes/" before FileInputStream can open it; URLDecoder also turns any '+' into
            // a space.
            appConfigPath = URLDecoder.decode(appConfigPath, "UTF-8");
            System.out.println(appConfigPath);
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream(appConfigPath)) {
                prop.load(in);
            }
            System.out.println("Read properties as a file.");
            // Settings come from the same keys as in the other overload; any failure above,
            // including a failed root lookup, sends every setting to the environment-variable
            // branch.
            TIMESTAMP_URL = prop.getProperty("TSA_URL");
            TIMESTAMP_USERNAME = prop.getProperty("TSA_USERNAME");
            TIMESTAMP_PASSWORD = prop.getProperty("TSA_PASSWORD");
            SIGNING_TIMESTAMP_URL = prop.getProperty("SIGN_TSA_URL");
            SIGNING_TIMESTAMP_USERNAME = prop.getProperty("SIGN_TSA_USERNAME");
            SIGNING_TIMESTAMP_PASSWORD = prop.getProperty("SIGN_TSA_PASSWORD");
            WORK_DOCUMENT_PATH = prop.getProperty("DOC_DIR");

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Read properties as system environment variables.");
            TIMESTAMP_URL = System.getenv("TSA_URL");
            TIMESTAMP_USERNAME = System.getenv("TSA_USERNAME");
            TIMESTAMP_PASSWORD = System.getenv("TSA_PASSWORD");
            SIGNING_TIMESTAMP_URL = System.getenv("SIGN_TSA_URL");
            SIGNING_TIMESTAMP_USERNAME = System.getenv("SIGN_TSA_USERNAME");
            SIGNING_TIMESTAMP_PASSWORD = System.getenv("SIGN_TSA_PASSWORD");
            WORK_DOCUMENT_PATH = System.getenv("DOC_DIR");
        }

        // Validation is the same as in the other overload: the TSA URL, username, password and
        // DOC_DIR must be non-empty, with codes 1015 to 1018 in that order.
        if (TIMESTAMP_URL == null || TIMESTAMP_URL.equals("")) {
            throwSignException(SignUtils.ERROR_VALID_TSA_URL, 1015);
            return;
        }
        if (TIMESTAMP_USERNAME == null || TIMESTAMP_USERNAME.equals("")) {
            throwSignException(SignUtils.ERROR_VALID_TSA_USERNAME, 1016);
            return;
        }
        if (TIMESTAMP_PASSWORD == null || TIMESTAMP_PASSWORD.equals("")) {
            throwSignException(SignUtils.ERROR_VALID_TSA_PASSWORD, 1017);
            return;
        }
        if (WORK_DOCUMENT_PATH == null || WORK_DOCUMENT_PATH.equals("")) {
            throwSignException(SignUtils.ERROR_VALID_TEMP_PATH, 1018);
            return;
        }
    }

    /**
     * 서명(Signature)필드를 제거한다.
     *
     * @param document      서명필드를 가진 PDF문서객체
     * @param fullFieldName 삭제하고자하는 서명필드명
     * @return 삭제 성공여부
     */
    public static boolean removeField(PDDocument document, String fullFieldName) throws IOException {
        // Returns false without changing anything when the document has no AcroForm or no field
        // has the given name.
        PDDocumentCatalog documentCatalog = document.getDocumentCatalog();
        PDAcroForm acroForm = documentCatalog.getAcroForm();
        boolean removed = false;
        boolean removeWidget = false;
        if (acroForm == null) {
            System.out.println("No form defined.");
            return false;
        }

        // trace down to the field and its parent
        PDField targetField = null;
        // getFieldTree also visits nested fields, so fullFieldName must be the dotted fully
        // qualified name, such as "parent.child", not just the last part.
        for (PDField field : acroForm.getFieldTree()) {
            if (fullFieldName.equals(field.getFullyQualifiedName())) {
                targetField = field;
                break;
            }
        }
        if (targetField == null) {
            System.out.println("Form does not contain field with given name.");
            return false;
        }

        // remove references from parent to the field
        PDNonTerminalField parentField = targetField.getParent();
        if (parentField != null) {
            List<PDField> childFields = parentField.getChildren();
            for (PDField field : childFields) {
                // Matching compares the underlying COS dictionaries rather than the field wrapper
                // objects.
                if (field.getCOSObject().equals(targetField.getCOSObject())) {
                    // The break right after the remove ends the for-each loop before its iterator
                    // runs again, which avoids ConcurrentModificationException. setChildren then
                    // writes the shortened list back to the parent.
                    removed = childFields.remove(field);
                    parentField.setChildren(childFields);
                    break;
                }
            }

            if (!removed) {
                System.out.println("Inconsistent form definition: Parent field does not reference the target field.");
            }
        } else {
            List<PDField> rootFields = acroForm.getFields();
            for (PDField field : rootFields) {
                if (field.getCOSObject().equals(targetField.getCOSObject())) {
                    removed = rootFields.remove(field);
                    break;
                }
            }

            if (!removed) {
                System.out.println("Inconsistent form definition: Root fields do not include the target field.");
            }
        }

        // Widgets are removed even if unlinking the field failed, so that the visible annotations
        // can still go.
        removeWidget = removeWidgets(targetField);

        // Returns true if either step succeeded; for example, a field unlinked from its parent
        // whose widget has no page still gives true.
        if (!removeWidget && !removed) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 서명필드 객체를 제거한다.
     *
     * @param targetField PDF 문서객체
     * @return 삭제 성공여부
     */
    public static boolean removeWidgets(PDField targetField) throws IOException {
        // Returns true if at least one widget annotation was taken off a page anywhere under
        // targetField.
        boolean isRemoved = false;

        if (targetField instanceof PDTerminalField) {
            List<PDAnnotationWidget> widgets = ((PDTerminalField) targetField).getWidgets();
            for (PDAnnotationWidget widget : widgets) {
                // getPage reads the widget's page reference; a widget without one is reported and
                // skipped, because there is no page to remove it from.
                PDPage page = widget.getPage();

                if (page != null) {
                    List<PDAnnotation> annotations = page.getAnnotations();
                    boolean removed = false;
                    for (PDAnnotation annotation : annotations) {
                        // Finds the page annotation whose COS dictionary is the widget's own, and
                        // breaks right after removing it to avoid a concurrent-modification error.
                        if (annotation.getCOSObject().equals(widget.getCOSObject())) {
                            removed = annotations.remove(annotation);
                            break;
                        }
                    }

                    if (!removed) {
                        System.out.println(
                                "Inconsistent annotation definition: Page annotations do not include the target widget.");
                    } else {
                        isRemoved = true;
                    }
                } else {
                    System.out.println("Widget annotation does not have an associated page; cannot remove widget.");
                }
            }
            return isRemoved;

        } else if (targetField instanceof PDNonTerminalField) {
            List<PDField> childFields = ((PDNonTerminalField) targetField).getChildren();
            for (PDField field : childFields) {
                // The non-short-circuit |= makes every child get processed even after one
                // succeeds; children A (removed) and B (no page) give true overall.
                isRemoved |= removeWidgets(field);
            }
            return isRemoved;
        } else {
            // Reached only for a field that is neither terminal nor non-terminal; it returns
            // false.
            System.out.println("Target field is neither terminal nor non-terminal; cannot remove widgets.");
            return isRemoved;
        }

    }

    /**
     * Returns null until a loadProperty call has run; after one that returns normally, the value
     * is non-empty.
     */
    public static String getDocumentPath() {
        return WORK_DOCUMENT_PATH;
    }
}
