/*
 * Converts CredentialInformation to and from the SafeParcel format: writeToParcel writes a package
 * name and four credential counts under field ids 1 to 5 inside an object header, and
 * createFromParcel reads fields by id until that header's end. Both methods must keep the same ids
 * and types.
 */
package com.google.android.gms.identitycredentials;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class CredentialInformationCreator implements Parcelable.Creator<CredentialInformation> {
  static void writeToParcel(
      CredentialInformation credentialInformation,
      Parcel dest,
      int flags) {
    int header;
    // finishObjectHeader at the end fills in the object's length, so it must run after every field
    // is written.
    header = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeString(dest, 1, credentialInformation.getPackageName(), false);
    SafeParcelWriter.writeInt(dest, 2, credentialInformation.getNumPasswordCredentials());
    SafeParcelWriter.writeInt(dest, 3, credentialInformation.getNumPasskeyCredentials());
    SafeParcelWriter.writeInt(dest, 4, credentialInformation.getNumGoogleIdCredentials());
    SafeParcelWriter.writeInt(dest, 5, credentialInformation.getNumCustomCredentials());
    SafeParcelWriter.finishObjectHeader(dest, header);
  }

  @Override()
  public CredentialInformation createFromParcel(Parcel parcel) {
    // Returns the parcel position where this object ends, which bounds the read loop.
    int validatedParcel = SafeParcelReader.validateObjectHeader(parcel);
    // A field missing from the parcel keeps its default: a null package name or a zero count.
    String packageName = null;
    int numPasswordCredentials = 0;
    int numPasskeyCredentials = 0;
    int numGoogleIdCredentials = 0;
    int numCustomCredentials = 0;
    while (parcel.dataPosition() < validatedParcel) {
      int param = SafeParcelReader.readHeader(parcel);
      // Fields may arrive in any order, and a repeated id overwrites the earlier value.
      switch (SafeParcelReader.getFieldId(param)) {
        case 1:
        packageName  = SafeParcelReader.createString(parcel, param);
        break;
        case 2:
        numPasswordCredentials  = SafeParcelReader.readInt(parcel, param);
        break;
        case 3:
        numPasskeyCredentials  = SafeParcelReader.readInt(parcel, param);
        break;
        case 4:
        numGoogleIdCredentials  = SafeParcelReader.readInt(parcel, param);
        break;
        case 5:
        numCustomCredentials  = SafeParcelReader.readInt(parcel, param);
        break;
        default:
        // Skipping unknown ids by their stored length lets parcels that carry extra fields still
        // be read.
        SafeParcelReader.skipUnknownField(parcel, param);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, validatedParcel);
    return new CredentialInformation(packageName, numPasswordCredentials, numPasskeyCredentials, numGoogleIdCredentials, numCustomCredentials);
  }

  @Override()
  public CredentialInformation[] newArray(int size) {
    return new CredentialInformation[size];
  }
}
