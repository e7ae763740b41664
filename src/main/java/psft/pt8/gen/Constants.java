package psft.pt8.gen;

/** Shared constants; the classes implementing it reference none yet. */
public interface Constants {
}
