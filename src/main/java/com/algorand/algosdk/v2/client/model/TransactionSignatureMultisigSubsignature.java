package com.algorand.algosdk.v2.client.model;

import com.algorand.algosdk.util.Encoder;
import com.algorand.algosdk.v2.client.common.PathResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One signer's entry in a multisig: its public key and its signature, both kept as decoded bytes.
 */
public class TransactionSignatureMultisigSubsignature extends PathResponse {

  public byte[] publicKey;

  /**
   * Jackson reads the JSON "public-key" base64 string through this setter and stores the decoded
   * bytes.
   */
  @JsonProperty("public-key")
  public void publicKey(String l) {
    publicKey = Encoder.decodeFromBase64(l);
  }

  /**
   * Encodes the stored key on each call, the reverse of the setter above.
   */
  public String publicKey() {
    return Encoder.encodeToBase64(publicKey);
  }

  public byte[] signature;

  @JsonProperty("signature")
  public void signature(String l) {
    signature = Encoder.decodeFromBase64(l);
  }

  public String signature() {
    return Encoder.encodeToBase64(signature);
  }

	@Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;

    TransactionSignatureMultisigSubsignature obj = (TransactionSignatureMultisigSubsignature) o;

		// deepEquals compares the key and signature arrays by content, not by reference.
		if ( !Objects.deepEquals(this.publicKey, obj.publicKey) ) return false;
		if ( !Objects.deepEquals(this.signature, obj.signature) ) return false;

		// Two subsignatures whose key and signature are null on both sides are equal.
		return true;
  }
}
