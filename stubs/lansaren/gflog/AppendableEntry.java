// Stand-in for the outside logging library lansaren.gflog, which can't be had here: only the member
// this project calls. The caller's logger implements it.
package lansaren.gflog;

public interface AppendableEntry {
    public AppendableEntry      append(char c);
}
