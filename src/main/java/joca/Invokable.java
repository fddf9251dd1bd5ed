package joca;

// generic interface to invoke certain actions
public interface Invokable {

    /**
     * Runs the action named by path; params and result are implementer-defined.
     */
    public Object invoke(String path, Object[] params);

}
