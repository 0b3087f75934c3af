/*
 * Lets the user sign in with a name, or see the signed-in user and sign out, by switching between
 * two layouts on the same screen. The caller picks the starting state with the int extra
 * FunctionState, but a user who is not logged in always gets the sign-in layout. Each sign-in or
 * sign-out sets RESULT_OK so the caller can tell that the account changed, and then switches the
 * layout through show.
 */
package com.lorsalix.myreader.Act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.R;
import com.lorsalix.myreader.Driver.AccountManager;

/**
 * The account: signing in (FunctionState SIGN_IN) or the signed-in user (SHOW), through the
 * AccountManager stand-in.
 */
public class ActAccount extends ActivityEx
{
    /**
     * The int values are what callers put in the FunctionState extra, and onCreate compares them
     * through getValue rather than by ordinal.
     */
    public enum FunctionState
    {
        SHOW(0),
        SIGN_IN(1);

        private final int value;

        FunctionState(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public ActAccount()
    {
        super(ActAccount.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account);
        ((TextView) findViewById(R.id.labelCaption)).setText(R.string.setting_next_my_account);
        initCaption((LinearLayout) findViewById(R.id.caption));

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String name = ((EditText) findViewById(R.id.etUserName)).getText().toString().trim();
                // A blank or all-space name is ignored: no one is signed in, no result is set and
                // the layout stays as it is.
                if( TextUtils.isEmpty(name) )
                    return;
                AccountManager.getInstance().signIn(name);
                setResult(RESULT_OK);
                show(FunctionState.SHOW);
            }
        });
        findViewById(R.id.btnSignOut).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AccountManager.getInstance().signOut();
                setResult(RESULT_OK);
                show(FunctionState.SIGN_IN);
            }
        });
        // A missing extra counts as SIGN_IN, so only an explicit 0 (SHOW) can open the user view.
        boolean signIn = getIntent().getIntExtra("FunctionState", FunctionState.SIGN_IN.getValue()) == FunctionState.SIGN_IN.getValue();
        // The login check wins over the extra: for example, extra 0 with no logged-in user still
        // gives SIGN_IN.
        show(signIn || !AccountManager.getInstance().isLoggedIn() ? FunctionState.SIGN_IN : FunctionState.SHOW);
    }

    private void show(FunctionState state)
    {
        // Exactly one layout is visible, and the user name label is refreshed on every switch from
        // whatever AccountManager returns at that moment.
        findViewById(R.id.layoutSignIn).setVisibility(state == FunctionState.SIGN_IN ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutShow).setVisibility(state == FunctionState.SHOW ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tvUserName)).setText(AccountManager.getInstance().getUserName());
    }
}
