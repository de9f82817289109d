package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.PseudoAtom;

public class MolAtom {

    /**
     * Atomic number reported for a pseudo atom: a label that is no element.
     */
    public static final int PSEUDO = 133;

    final IAtom atom;

    public MolAtom(int atno) {
        // PSEUDO makes a CDK pseudo atom rather than an element, so getAtno reports PSEUDO again
        // for it.
        this(atno == PSEUDO ? new PseudoAtom() : new Atom(atno));
    }

    MolAtom(IAtom atom) {
        this.atom = atom;
    }

    public int getAtno() {
        // A pseudo atom reports PSEUDO whatever atomic number it holds.
        return atom instanceof IPseudoAtom ? PSEUDO : atom.getAtomicNumber();
    }
}
