package psft.pt8.gen;

/** The shared constants type that the network services and string bundles implement; it declares no constants. */
public interface Constants {
}
