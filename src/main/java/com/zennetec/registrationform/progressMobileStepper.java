package com.zennetec.registrationform;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennetec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A stepper for a form split into steps: a progress bar and "Step n of m" above the step shown,
 * Back and Next below it. init() gives the steps' classes in order; each is created once and kept
 * with its view for the whole flow, the others hidden. Next asks the step shown to check and
 * store its input and moves on only when it agrees; on the last step it calls
 * onStepperCompleted().
 */
public abstract class progressMobileStepper extends AppCompatActivity {

    List<Fragment> steps = new ArrayList<>();
    int current = 0;
    ProgressBar progressBar;
    TextView tvStep;
    Button btnNext;

    public abstract List<Class> init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stepper);

        progressBar = (ProgressBar) findViewById(R.id.stepper_progress);
        tvStep = (TextView) findViewById(R.id.tv_stepper_step);
        btnNext = (Button) findViewById(R.id.btn_stepper_next);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Class stepClass : init()) {
            try {
                Fragment step = (Fragment) stepClass.newInstance();
                steps.add(step);
                transaction.add(R.id.stepper_container, step);
                transaction.hide(step);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        transaction.commitNow();
        progressBar.setMax(steps.size());
        changeFragment(0);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((stepperFragment) steps.get(current)).onNextButtonHandler()) {
                    if (current == steps.size() - 1)
                        onStepperCompleted();
                    else
                        changeFragment(current + 1);
                }
            }
        });
        findViewById(R.id.btn_stepper_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current > 0)
                    changeFragment(current - 1);
            }
        });
    }

    /**
     * Shows the step at index (0-based) and tells it that it is visible once its view is shown.
     */
    public void changeFragment(int index) {
        final Fragment step = steps.get(index);
        getSupportFragmentManager().beginTransaction()
                .hide(steps.get(current))
                .show(step)
                .commitNow();
        current = index;
        progressBar.setProgress(index);
        tvStep.setText("Step " + (index + 1) + " of " + steps.size());
        btnNext.setEnabled(true);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                step.setUserVisibleHint(true);
            }
        });
    }

    /**
     * Called when the last step's Next passes: the progress shows the form complete.
     */
    public void onStepperCompleted() {
        progressBar.setProgress(steps.size());
        btnNext.setEnabled(false);
    }
}
