package psft.pt8.gen;

/** Build-wide constants; the classes implementing it reference none yet. */
public interface BuildConstants {
}
