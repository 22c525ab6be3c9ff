/*
 * Checks compact Ed25519-signed tokens against one public key and one organization id fixed at
 * construction. verify returns a Claims object for access tokens, while verifyApproval returns the
 * raw claims JSON and also requires kind "approval". Both check the header algorithm and the
 * signature before they trust the claims. Each parse, lookup or crypto failure becomes an
 * IllegalArgumentException, so callers handle a single exception type.
 */
package brarevan;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * I check the access tokens the DevGuru cloud signs. A token is three base64url parts joined by
 * dots: <base64url-json-header>.<base64url-json-claims>.<base64url-raw-ed25519-signature>. The
 * signature covers the first two parts and a '.' between them. The header must name EdDSA, and
 * the signature is always checked with Ed25519.
 */
public final class TokenVerifier
{
	/** The one issuer I accept — the DevGuru cloud. */
	public static final String ISSUER = "devguru-cloud";

	/**
	 * Both fields are final and each call creates its own Signature, so one verifier can be shared
	 * across threads.
	 */
	private final PublicKey publicKey;
	private final int organizationId;

	public TokenVerifier(PublicKey publicKey, int organizationId)
	{
		this.publicKey = publicKey;
		this.organizationId = organizationId;
	}

	/** I read the Ed25519 public key from its PEM file. */
	public static PublicKey readPublicKey(Path pemFile) throws Exception
	{
		StringBuilder base64 = new StringBuilder();
		// The PEM armour is stripped in the same way as in Main.fingerprint, leaving only the
		// base64 body.
		for (String line : Files.readString(pemFile, StandardCharsets.US_ASCII).split("\\R"))
		{
			String trimmed = line.trim();
			if (!trimmed.isEmpty() && !trimmed.startsWith("-----"))
				base64.append(trimmed);
		}
		byte[] der = Base64.getDecoder().decode(base64.toString());
		// X509EncodedKeySpec expects SubjectPublicKeyInfo DER; a key of any other algorithm fails
		// here.
		return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
	}

	/**
	 * I verify a token and return its claims. I reject anything whose algorithm is not EdDSA,
	 * whose signature does not check out, whose issuer is not the DevGuru cloud, whose organization
	 * is not mine, or which has expired.
	 */
	public Claims verify(String token)
	{
		if (token == null || token.isBlank())
			throw new IllegalArgumentException("Token is missing.");
		// A limit of -1 keeps empty trailing parts, so "a.b." gives three parts with an empty
		// signature that then fails, while "a.b.c.d" gives four and is rejected.
		String[] parts = token.trim().split("\\.", -1);
		if (parts.length != 3)
			throw new IllegalArgumentException("Token is malformed.");
		try
		{
			JSONObject header = new JSONObject(new String(unb64(parts[0]), StandardCharsets.UTF_8));
			// The header is parsed from unverified bytes only to refuse every algorithm other than
			// EdDSA before the signature check runs.
			if (!"EdDSA".equals(header.optString("alg")))
				throw new IllegalArgumentException("Token algorithm is not accepted.");
			Signature signature = Signature.getInstance("Ed25519");
			signature.initVerify(publicKey);
			// The signed input is the original base64url text of the first two parts, not the
			// decoded JSON, so it must be used exactly as received.
			signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
			if (!signature.verify(unb64(parts[2])))
				throw new IllegalArgumentException("Token signature is invalid.");
			// Claims are parsed only after the signature has passed.
			JSONObject payload = new JSONObject(new String(unb64(parts[1]), StandardCharsets.UTF_8));
			if (!ISSUER.equals(payload.optString("iss")))
				throw new IllegalArgumentException("Token issuer is not accepted.");
			// A missing or non-numeric org throws JSONException, which the generic catch below
			// reports as malformed.
			if (payload.getInt("org") != organizationId)
				throw new IllegalArgumentException("Token is for another organization.");
			long exp = payload.getLong("exp");
			// Expiry is exclusive: a token whose exp equals the current epoch second is already
			// rejected.
			if (Instant.now().getEpochSecond() >= exp)
				throw new IllegalArgumentException("Token has expired. Ask the cloud for a new one.");
			List<String> grants = new ArrayList<>();
			// Missing grants give an empty list, while a non-string element makes the whole token
			// malformed.
			JSONArray grantArray = payload.optJSONArray("grants");
			if (grantArray != null)
				for (int i = 0; i < grantArray.length(); ++i)
					grants.add(grantArray.getString(i));
			// sub and role are required; a missing lim becomes a daily limit of 0.
			return new Claims(
				payload.getInt("sub"),
				payload.getString("role"),
				grants,
				payload.optInt("lim", 0),
				exp);
		}
		catch (IllegalArgumentException e)
		{
			// Rethrown unchanged so the specific message survives; without this clause the generic
			// catch would replace it with "malformed".
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Token is malformed.", e);
		}
	}

	/**
	 * I verify an approval answer from the cloud and return its claims. Same signature and
	 * organization check as a token, but I also require kind=approval, so a token cannot be
	 * replayed as an answer.
	 */
	public JSONObject verifyApproval(String approvalToken)
	{
		// A null answer becomes an empty array and fails the part count like any other malformed
		// input.
		String[] parts = approvalToken == null ? new String[0] : approvalToken.trim().split("\\.", -1);
		if (parts.length != 3)
			throw new IllegalArgumentException("Answer is malformed.");
		try
		{
			JSONObject header = new JSONObject(new String(unb64(parts[0]), StandardCharsets.UTF_8));
			Signature signature = Signature.getInstance("Ed25519");
			signature.initVerify(publicKey);
			signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
			// Unlike verify, a wrong algorithm and a bad signature give the same message here.
			if (!"EdDSA".equals(header.optString("alg")) || !signature.verify(unb64(parts[2])))
				throw new IllegalArgumentException("Answer signature is invalid.");
			JSONObject payload = new JSONObject(new String(unb64(parts[1]), StandardCharsets.UTF_8));
			// A missing org or exp throws JSONException, which is caught below and reported as
			// malformed.
			if (!ISSUER.equals(payload.optString("iss"))
				|| !"approval".equals(payload.optString("kind"))
				|| payload.getInt("org") != organizationId
				|| Instant.now().getEpochSecond() >= payload.getLong("exp"))
			{
				throw new IllegalArgumentException("Answer is not for this server, or too old.");
			}
			// The whole verified payload is returned so callers can read any further fields of the
			// answer.
			return payload;
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Answer is malformed.", e);
		}
	}

	private static byte[] unb64(String s)
	{
		// Uses the URL-safe alphabet; the Java decoder accepts parts without '=' padding.
		return Base64.getUrlDecoder().decode(s);
	}

	/** The claims of a verified token. */
	public static final class Claims
	{
		/**
		 * Filled from sub; dailyLimit comes from lim and expiresAtEpoch from exp in epoch seconds.
		 */
		private final int orgUserId;
		private final String role;
		private final List<String> grants;
		private final int dailyLimit;
		private final long expiresAtEpoch;

		Claims(int orgUserId, String role, List<String> grants, int dailyLimit, long expiresAtEpoch)
		{
			this.orgUserId = orgUserId;
			this.role = role;
			this.grants = grants;
			this.dailyLimit = dailyLimit;
			this.expiresAtEpoch = expiresAtEpoch;
		}

		public int getOrgUserId() { return orgUserId; }
		public String getRole() { return role; }
		/**
		 * Returns the list that verify built, not a copy, so changes a caller makes are seen
		 * through this object.
		 */
		public List<String> getGrants() { return grants; }
		public int getDailyLimit() { return dailyLimit; }
		public long getExpiresAtEpoch() { return expiresAtEpoch; }
	}
}
