/*
 * Splash screen: it inflates a data-bound layout, subscribes to the splash ViewModel's core-init
 * and auth-status events, and starts core initialization. While that runs it pulses the logo and
 * animates the loading text. The observers log each value they receive.
 */
package com.obtenex.screens.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.obtenex.R;
import com.obtenex.core.constants.UserAuthStatus;
import com.obtenex.databinding.FragmentSplashBinding;
import com.obtenex.utilities.UILog;

public class SplashFragment extends Fragment
{

    /**
     * The logo and loading text are kept from the binding so startAnimation can reach them after
     * onCreateView returns.
     */
    private ImageView logo;
    private TextView loadingMessage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final FragmentSplashBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_splash, container, false);
        loadingMessage = binding.loadingMessage;
        logo = binding.loadingLogo;
        // With the fragment as lifecycle owner, bound LiveData expressions in the layout update
        // while the fragment is active.
        binding.setLifecycleOwner(this);
        // The observers are registered with the fragment as owner, so they stop receiving values
        // once it is destroyed.
        checkCore();
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        startAnimation();
    }

    //subscribes to the core init and user auth status live data, then starts core initialization
    private void checkCore()
    {
        // Scoped to this fragment, so a fragment recreated after a configuration change gets the
        // same ViewModel.
        final SplashViewModel vm = ViewModelProviders.of(this).get(SplashViewModel.class);
        final LiveData<Boolean> coreInitData = vm.getCoreInitData();
        final LiveData<UserAuthStatus> userAuthStatusData = vm.getUserAuthStatusData();
        coreInitData.observe(this, new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean isInited)
            {
                UILog.d("Core initialized");
            }
        });
        userAuthStatusData.observe(this, new Observer<UserAuthStatus>()
        {
            @Override
            public void onChanged(UserAuthStatus userAuthStatus)
            {
                UILog.d("User " + userAuthStatus);
                UserAuthStatus.AUTHORIZED.equals(userAuthStatus);
            }
        });
        // Initialization starts only after both observers are attached, so the first values have
        // somewhere to go.
        vm.initializeCore();
    }

    private void startAnimation()
    {
        // The logo scales between 98% and 102% around its center. With 1000 ms per leg and REVERSE
        // repeat, one grow-and-shrink cycle takes 2000 ms, and it never stops on its own.
        ScaleAnimation anim = new ScaleAnimation(
                0.98f, 1.02f, 0.98f, 1.02f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(1000);
        logo.startAnimation(anim);
        Animation alphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_popup);
        loadingMessage.startAnimation(alphaAnimation);
    }
}
