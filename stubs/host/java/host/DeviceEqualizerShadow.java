/*
 * Host stand-in (Robolectric only, never part of the app): an equalizer that answers like a phone.
 *
 * Robolectric's stock ShadowEqualizer reports 5 bands but a level range of 0..0, centre
 * frequencies of 0 and properties that disagree with the band count. This shadow answers as a
 * phone's default 5-band equalizer does: level range -1500..1500 mB, centre frequencies 60 Hz,
 * 230 Hz, 910 Hz, 3.6 kHz and 14 kHz, flat levels, no presets. Levels set through setBandLevel or
 * setProperties are kept (by the base class's parameter store) and read back by getBandLevel and
 * getProperties. Registered in src/test/resources/robolectric.properties (shadows=...).
 */
package host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(Equalizer.class)
public class DeviceEqualizerShadow extends ShadowEqualizer {

	/** Equalizer.PARAM_PROPERTIES is private in the SDK. */
	static final int PARAM_PROPERTIES = 9;

	public static final short NUM_BANDS = 5;
	public static final short MIN_LEVEL_MB = -1500;
	public static final short MAX_LEVEL_MB = 1500;
	/** Centre frequencies in milliHertz, as Equalizer.getCenterFreq reports them. */
	static final int[] CENTER_FREQ_MHZ = { 60000, 230000, 910000, 3600000, 14000000 };
	/** Band edges in milliHertz, as Equalizer.getBandFreqRange reports them. */
	static final int[][] BAND_FREQ_RANGE_MHZ = { { 30000, 120000 }, { 120001, 460000 },
			{ 460001, 1800000 }, { 1800001, 7000000 }, { 7000001, 20000000 } };

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
		int size = key.limit();
		if (size < 4) {
			return Optional.empty();
		}
		int param = key.getInt(0);
		int arg = size >= 8 ? key.getInt(4) : -1;
		switch (param) {
		case Equalizer.PARAM_NUM_BANDS:
			return Optional.of(shorts(NUM_BANDS));
		case Equalizer.PARAM_LEVEL_RANGE:
			return Optional.of(shorts(MIN_LEVEL_MB, MAX_LEVEL_MB));
		case Equalizer.PARAM_BAND_LEVEL:
			return validBand(arg) ? Optional.of(shorts((short) 0)) : Optional.<ByteBuffer>empty();
		case Equalizer.PARAM_CENTER_FREQ:
			return validBand(arg) ? Optional.of(ints(CENTER_FREQ_MHZ[arg]))
					: Optional.<ByteBuffer>empty();
		case Equalizer.PARAM_BAND_FREQ_RANGE:
			return validBand(arg)
					? Optional.of(ints(BAND_FREQ_RANGE_MHZ[arg][0], BAND_FREQ_RANGE_MHZ[arg][1]))
					: Optional.<ByteBuffer>empty();
		case Equalizer.PARAM_GET_BAND:
			return Optional.of(shorts(bandFor(arg)));
		case Equalizer.PARAM_GET_NUM_OF_PRESETS:
			return Optional.of(shorts((short) 0));
		case Equalizer.PARAM_CURRENT_PRESET:
			return Optional.of(shorts((short) 0));
		case PARAM_PROPERTIES: {
			// curPreset, numBands, then each band's level: read back through the parameter
			// store, so levels set earlier show here.
			short[] values = new short[2 + NUM_BANDS];
			values[0] = readShort(ints(Equalizer.PARAM_CURRENT_PRESET));
			values[1] = NUM_BANDS;
			for (int band = 0; band < NUM_BANDS; band++) {
				values[2 + band] = readShort(ints(Equalizer.PARAM_BAND_LEVEL, band));
			}
			return Optional.of(shorts(values));
		}
		default:
			return Optional.empty();
		}
	}

	/**
	 * setProperties stores its levels band by band (and the preset), not as one blob, so that
	 * setBandLevel afterwards and getProperties/getBandLevel always agree.
	 */
	@Override
	@Implementation
	protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
		if (psize >= 4 && vsize >= 4
				&& ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0)
						== PARAM_PROPERTIES) {
			ByteBuffer settings = ByteBuffer.wrap(value, 0, vsize).order(ByteOrder.nativeOrder());
			int status = store(ints(Equalizer.PARAM_CURRENT_PRESET), shorts(settings.getShort(0)));
			int bands = Math.min(settings.getShort(2), NUM_BANDS);
			for (int band = 0; band < bands && status == 0 && 4 + 2 * band + 2 <= vsize; band++) {
				status = store(ints(Equalizer.PARAM_BAND_LEVEL, band),
						shorts(settings.getShort(4 + 2 * band)));
			}
			return status;
		}
		return super.native_setParameter(psize, param, vsize, value);
	}

	private int store(ByteBuffer key, ByteBuffer value) {
		byte[] k = toArray(key);
		byte[] v = toArray(value);
		return super.native_setParameter(k.length, k, v.length, v);
	}

	private short readShort(ByteBuffer key) {
		byte[] k = toArray(key);
		byte[] out = new byte[2];
		native_getParameter(k.length, k, out.length, out);
		return ByteBuffer.wrap(out).order(ByteOrder.nativeOrder()).getShort(0);
	}

	private static boolean validBand(int band) {
		return band >= 0 && band < NUM_BANDS;
	}

	private static short bandFor(int milliHertz) {
		for (short band = 0; band < NUM_BANDS; band++) {
			if (milliHertz <= BAND_FREQ_RANGE_MHZ[band][1]) {
				return band;
			}
		}
		return (short) (NUM_BANDS - 1);
	}

	private static ByteBuffer shorts(short... values) {
		ByteBuffer b = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
		for (int i = 0; i < values.length; i++) {
			b.putShort(2 * i, values[i]);
		}
		return b;
	}

	private static ByteBuffer ints(int... values) {
		ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.nativeOrder());
		for (int i = 0; i < values.length; i++) {
			b.putInt(4 * i, values[i]);
		}
		return b;
	}

	private static byte[] toArray(ByteBuffer b) {
		byte[] out = new byte[b.limit()];
		for (int i = 0; i < out.length; i++) {
			out[i] = b.get(i);
		}
		return out;
	}
}
