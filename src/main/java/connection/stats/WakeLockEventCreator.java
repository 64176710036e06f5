/*
 * Rebuilds a WakeLockEvent from a parcel laid out as a run of headed fields. createFromParcel
 * reads headers until the object's end position and stores each known field id in its own local.
 * It then hands those locals to the WakeLockEvent constructor. Ids missing from the parcel leave
 * their locals at zero or null, so fields may arrive in any order or not at all. newArray supplies
 * typed arrays to the Parcelable machinery.
 */
package connection.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;

import com.google.android.gms.common.stats.WakeLockEvent;

import java.util.ArrayList;

public class WakeLockEventCreator implements Parcelable.Creator {
    
    public WakeLockEventCreator() {
        super();
    }
    
    @Override
    public Object createFromParcel(final Parcel parcel) {
        // The loop condition and the final check both compare against end, the position at which
        // this object's fields must finish.
        final int end = zza.zzau(parcel);
        int intField1 = 0;
        long longField2 = 0L;
        float floatField15 = 0.0f;
        long longField16 = 0L;
        String stringField4 = null;
        String stringField10 = null;
        int intField5 = 0;
        int intField14 = 0;
        int intField11 = 0;
        ArrayList<String> stringList6 = null;
        String stringField12 = null;
        long longField8 = 0L;
        String stringField13 = null;
        String stringField17 = null;
        while (parcel.dataPosition() < end) {
            final int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (0xFFFF & header) {
                // Ids this creator does not know are passed with their header to zza.zzb, and no
                // local changes.
                default: {
                    zza.zzb(parcel, header);
                    break;
                }
                case 1: {
                    intField1 = zza.zzg(parcel, header);
                    break;
                }
                case 2: {
                    longField2 = zza.zzi(parcel, header);
                    break;
                }
                case 4: {
                    stringField4 = zza.zzp(parcel, header);
                    break;
                }
                case 5: {
                    intField5 = zza.zzg(parcel, header);
                    break;
                }
                case 6: {
                    // The position is reset to the list's start plus size after reading, so the
                    // next header is read at the field boundary however much createStringArrayList
                    // consumed. A size of 0 leaves the list null.
                    final int size = zza.zza(parcel, header);
                    final int dataPosition = parcel.dataPosition();
                    if (size == 0) {
                        stringList6 = null;
                        break;
                    }
                    stringList6 = parcel.createStringArrayList();
                    parcel.setDataPosition(dataPosition + size);
                    break;
                }
                case 8: {
                    longField8 = zza.zzi(parcel, header);
                    break;
                }
                case 10: {
                    stringField10 = zza.zzp(parcel, header);
                    break;
                }
                case 11: {
                    intField11 = zza.zzg(parcel, header);
                    break;
                }
                case 12: {
                    stringField12 = zza.zzp(parcel, header);
                    break;
                }
                case 13: {
                    stringField13 = zza.zzp(parcel, header);
                    break;
                }
                case 14: {
                    intField14 = zza.zzg(parcel, header);
                    break;
                }
                case 15: {
                    floatField15 = zza.zzl(parcel, header);
                    break;
                }
                case 16: {
                    longField16 = zza.zzi(parcel, header);
                    break;
                }
                case 17: {
                    stringField17 = zza.zzp(parcel, header);
                    break;
                }
            }
        }
        // Stopping anywhere other than exactly at end, for example when a field ran past it,
        // throws instead of returning a partly read event.
        if (parcel.dataPosition() != end) {
            throw new zza.zza("Overread allowed size end=" + end, parcel);
        }
        // The constructor's argument order is not the field id order: field 2 comes first and
        // field 11 second. Keep this mapping in step if fields are added or moved.
        return new WakeLockEvent(longField2, intField11, stringField4, intField5, stringList6, stringField12, longField8, intField14, stringField10, stringField13, floatField15, longField16);
    }
    
    @Override
    public Object[] newArray(final int size) {
        // Only allocates the array; every slot stays null until the caller fills it.
        return new WakeLockEvent[size];
    }
}
