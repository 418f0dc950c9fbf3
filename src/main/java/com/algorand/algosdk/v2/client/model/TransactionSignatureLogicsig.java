package com.algorand.algosdk.v2.client.model;

import com.algorand.algosdk.util.Encoder;
import com.algorand.algosdk.v2.client.common.PathResponse;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Logicsig signature
 */
public class TransactionSignatureLogicsig extends PathResponse {

  /**
   * Logic arguements, base64 encoded.
   */
  @JsonProperty("args")
  public List<byte[]> args = new ArrayList<>();

  /**
   * Takes base64 strings, the form the JSON carries, and keeps only the decoded bytes in args.
   */
  @JsonIgnore
  public void args(List<String> arg) {
    // Replaces any earlier list instead of appending to it; each entry is base64-decoded into raw
    // bytes.
    args = new ArrayList<>();
    // An empty input list leaves args as a new empty list.
    for ( String a : arg ) {
      args.add(Encoder.decodeFromBase64(a));
    }
  }

  @JsonIgnore
  public List<String> args() {
    // A new list is built on every call, so changing the returned strings leaves args untouched.
    ArrayList<String> result = new ArrayList<>();
    for ( byte[] a : args ) {
      result.add(Encoder.encodeToBase64(a));
    }
    return result;
  }

  /**
   * Holds decoded bytes; the base64 form is produced only by logic().
   */
  public byte[] logic;

  /**
   * Jackson routes the JSON "logic" base64 string through this setter, so the field holds decoded
   * bytes.
   */
  @JsonProperty("logic")
  public void logic(String l) {
    logic = Encoder.decodeFromBase64(l);
  }

  /**
   * Encodes afresh on each call, the reverse of the setter above.
   */
  public String logic() {
    return Encoder.encodeToBase64(logic);
  }

  /**
   * Multisig signature
   */
  @JsonProperty("multisig-signature")
  public TransactionSignatureMultisig multisigSignature;

  /**
   * Signature
   */
  public byte[] signature;

  /**
   * Same pattern as logic: the JSON carries a base64 string and the field keeps raw bytes.
   */
  @JsonProperty("signature")
  public void signature(String l) {
    signature = Encoder.decodeFromBase64(l);
  }

  public String signature() {
    return Encoder.encodeToBase64(signature);
  }

	@Override
  public boolean equals(Object o) {
    // The same instance matches before any field is compared.
    if (this == o) return true;
    if (o == null) return false;

    TransactionSignatureLogicsig obj = (TransactionSignatureLogicsig) o;

		// deepEquals compares the byte arrays, including those inside args (as arrays), by content
		// rather than by reference.
		if ( !Objects.deepEquals(this.args == null ? null : this.args.toArray(), obj.args == null ? null : obj.args.toArray()) ) return false;
		if ( !Objects.deepEquals(this.logic, obj.logic) ) return false;
		if ( !Objects.deepEquals(this.multisigSignature, obj.multisigSignature) ) return false;
		if ( !Objects.deepEquals(this.signature, obj.signature) ) return false;

		// All four fields matched; a field that is null on both sides counts as equal, since
		// deepEquals(null, null) is true.
		return true;
  }
}
