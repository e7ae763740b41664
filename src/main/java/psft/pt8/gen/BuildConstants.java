package psft.pt8.gen;

/** The build-wide constants type that the utility and sign-on classes implement; it declares no constants. */
public interface BuildConstants {
}
