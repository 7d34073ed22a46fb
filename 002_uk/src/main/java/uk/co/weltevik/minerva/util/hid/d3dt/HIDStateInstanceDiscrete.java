package uk.co.weltevik.minerva.util.hid.d3dt;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;

/**
 * State instance of a discrete node, keeping the underlying logical state.
 */
public class HIDStateInstanceDiscrete extends HIDStateInstance {
     
     /**
      * This keeps a reference to the underlying discrete state, so that tree branches can be
      * mapped back to the model's states.
      */
     final public ExtendedState state_logical;
     
     public HIDStateInstanceDiscrete(final String label, final double value, final ExtendedState state_logical) {
          super(label, value);
          this.state_logical = state_logical;
     }
     
}
