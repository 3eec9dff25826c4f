/*
 * Reads a license from the first readable license file among a fixed set of locations, checks it
 * and turns it into a License. acquireLicense finds the file and parses its fields into a
 * LicenseInfo. It then rejects products meant only for the License Server, verifies the RSA/SHA-1
 * signature over the license bytes, and copies the fields into a LicenseBuilder. A null result
 * means no usable file, so a chain can move on, while a LicenseException stops the caller.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConfig;
import com.talnolio.licensing.LicensingKeys;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.bundled.org.apache.commons.lang.time.DateUtils;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * License source backed by a license file.
 */
public final class LicenseFileSource implements LicenseSource {

    private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

    private List<LicenseFileEntry> licenseFiles = new ArrayList<LicenseFileEntry>();

    /**
     * Locations are tried in this order: the configured license file path, then jrebel.lic in the
     * user license directory, then jrebel.lic in the install license directory.
     */
    public LicenseFileSource() {
        licenseFiles.add(new LicenseFileEntry.LicenseFileLocation(RebelConfig.getLicenseFilePath()));
        licenseFiles.add(new LicenseFileEntry.LicenseFileLocation(RebelConfig.getUserLicenseDir(), "jrebel.lic"));
        licenseFiles.add(new LicenseFileEntry.LicenseFileLocation(RebelConfig.getInstallLicenseDir(), "jrebel.lic"));
    }

    public LicenseFileSource(String licenseFileName) {
        licenseFiles.add(new LicenseFileEntry.LicenseFileLocation(licenseFileName));
    }

    /**
     * Returns the license from the first location whose loadLicense gives a non-null result, or
     * null when none does.
     */
    private UserLicense findLicenseFile() {
        for (LicenseFileEntry fileLocation : licenseFiles) {
            UserLicense l = fileLocation.loadLicense();
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    @Override
    public final License acquireLicense() throws LicenseException {
        LOG.info("Trying license file licensing ..");

        // Find an applicable licence file:
        UserLicense fileLicense = findLicenseFile();
        if (fileLicense == null) {
            return null;
        }

        try {
            License builder;
            LicenseInfoParser infoParser = new LicenseInfoParser(fileLicense);
            Map l = infoParser.parse();
            LOG.info("License information: " + l);
            LicenseInfo token = LicenseInfo.fromMap(l);

            // The server-only check runs before the signature check, so a server-only license is
            // refused with a LicenseException before its signature is examined.
            checkNotServerOnly(token);
            verifySignature(fileLicense);

            builder = buildLicense(token, fileLicense.getLoadedFromFile());
            return builder;
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            LOG.error("Exception when checking the license file", e);
            return null;
        }
    }

    private static void checkNotServerOnly(LicenseInfo s) throws LicenseException {
        if ("RebelSuite".equals(s.getProduct())) {
            throw new LicenseException("This license can only be used with the License Server.");
        }
    }

    /**
     * Uses the bundled Bouncy Castle signer in verify mode (init with false) over the whole
     * license byte array. On a mismatch it throws a plain Exception whose message is kept
     * Base64-encoded, and acquireLicense turns that into null.
     */
    private static void verifySignature(UserLicense fileLicense) throws Exception {
        RSAKeyParameters publicKey = LicensingKeys.getPublicKey();
        RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
        verifier.init(false, publicKey);
        verifier.update(fileLicense.getLicense(), 0, fileLicense.getLicense().length);
        if (!verifier.verifySignature(fileLicense.getSignature())) {
            String invalid = "SW52YWxpZCBzaWduYXR1cmUh";
            throw new Exception(new String(Base64.decodeBase64(invalid)));
        }
    }

    /**
     * Copies the parsed fields one by one, and a missing version becomes "1.x". Only non-FULL
     * licenses get validity dates: a validDays value other than -1 selects the default dates from
     * LicenseDates, while -1 takes the dates from the license itself.
     */
    private static License buildLicense(LicenseInfo token, File sourceLicenceFile) {
        LicenseBuilder licenseAccessor = new LicenseBuilder(token.getUid());
        licenseAccessor.setName(token.getName());
        licenseAccessor.setOrganization(token.getOrganization());
        licenseAccessor.setEmail(token.getEmail());
        licenseAccessor.setComment(token.getComment());
        licenseAccessor.setOrderId(token.getOrderId());
        licenseAccessor.setEdition(token.getEdition());
        licenseAccessor.setLimit(token.getLimit());
        licenseAccessor.setLicenseType(token.getLicenseType());
        licenseAccessor.setAddons(token.getAddons());
        String version = token.getVersion();
        licenseAccessor.setVersion(version != null ? version : "1.x");
        licenseAccessor.setLicenseId(token.getLicenseId());
        licenseAccessor.setIssuer(token.getIssuer());
        licenseAccessor.setLicenseInfo(token);

        if (LicenceType.FULL != token.getLicenseType()) {
            if (token.getValidDays() != -1) {
                licenseAccessor.setValidFrom(LicenseDates.defaultValidFrom());
                licenseAccessor.setValidUntil(LicenseDates.defaultValidUntil());
            } else {
                // dedicated licenses get one extra day on each side of the validity period
                boolean dedicated = LicenceType.DEDICATED.equals(token.getLicenseType());
                // Example: a dedicated license valid from day 10 to day 20 is stored as day 9 to
                // day 21; other types are shifted by zero days.
                Date validDate = DateUtils.addDays(token.getValidFrom(), - 1 * (dedicated ? 1 : 0));
                licenseAccessor.setValidFrom(validDate != null ? DateUtils.toCalendar(validDate) : null);

                Date maxUntilCal = DateUtils.addDays(token.getValidUntil(), 1 * (dedicated ? 1 : 0));
                licenseAccessor.setValidUntil(maxUntilCal != null ? DateUtils.toCalendar(maxUntilCal) : null);
            }
        }

        licenseAccessor.setLicenseFile(sourceLicenceFile);
        return licenseAccessor;
    }
}
