/*
 * Inflates the first screen's layout and wires its one button to the navigation action that leads
 * to the second screen.
 */
package prirotra.com.crittercam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

/**
 * First screen of the navigation graph: one button that opens the setup screen.
 */
public class FirstFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first, container, false);
        // The nav controller is looked up when the button is clicked, from the fragment that hosts
        // this view.
        view.findViewById(R.id.button_first).setOnClickListener(v ->
                NavHostFragment.findNavController(FirstFragment.this)
                        .navigate(R.id.action_FirstFragment_to_SecondFragment));
        return view;
    }
}
