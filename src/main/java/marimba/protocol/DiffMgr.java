package marimba.protocol;

/* Interface to be implemented by a class interested in knowing about differencing 
   operations - any of the three types - update, create, delete
*/
public interface DiffMgr{
    /* Called when the file is about to be deleted */
    public void delete(Index i);

    /* Called when the file is about to be created, i.e. when it could not
    be reconstructed by differencing.
    */
    public void create(Index i);
    
    /* Called in the case of a successful differencing operation, naming the
    old and the new file.
    */
    public void update(Index src, Index dst);
}
