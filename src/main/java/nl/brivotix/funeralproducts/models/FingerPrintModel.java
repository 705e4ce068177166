/*
 * Stores one fingerprint image as raw bytes, tied to a local case id through Sugar ORM. Its
 * natural order is by finger index, so sorting a case's prints groups them finger by finger.
 */
package nl.brivotix.funeralproducts.models;

import android.util.Base64;

import com.orm.SugarRecord;

public class FingerPrintModel extends SugarRecord implements Comparable<FingerPrintModel> {

    int fingerIndex;
    long localCaseId;
    byte[] image;

    public void setFingerIndex(int fingerIndex) {
        this.fingerIndex = fingerIndex;
    }

    public void setLocalCaseId(long localCaseId) {
        this.localCaseId = localCaseId;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public int getFingerIndex() {
        return fingerIndex;
    }

    public long getLocalCaseId() {
        return localCaseId;
    }

    public byte[] getImage() {
        return image;
    }

    /**
     * Base64.DEFAULT wraps long output with line breaks; this string is what FingerPrintService
     * sends for each image.
     */
    public String getImageEncoded() {
        return Base64.encodeToString(image, Base64.DEFAULT);
    }

    /**
     * Prints of the same finger compare as 0, so a stable sort keeps their existing relative
     * order.
     */
    @Override
    public int compareTo(FingerPrintModel fingerPrintModel) {
        if(this.getFingerIndex() > fingerPrintModel.getFingerIndex()){
            return 1;
        } else if(this.getFingerIndex() < fingerPrintModel.getFingerIndex()){
            return -1;
        } else {
            return 0;
        }
    }
}
