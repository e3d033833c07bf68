package personal.wuyi.client.ssh;

import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The UserInfo that SshClient hands to JSch when the password is asked for: it asks the user on
 * the console, prompts on standard output and answers from the lines typed on standard input.
 */
public class MyUserInfo implements UserInfo {
    private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    private String password;
    private String passphrase;

    private String ask(String prompt) {
        System.out.print(prompt + " ");
        System.out.flush();
        try {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean promptYesNo(String message) {
        String answer = ask(message + " (yes/no)");
        return answer != null && answer.trim().equalsIgnoreCase("yes");
    }

    @Override
    public boolean promptPassword(String message) {
        password = ask(message + ":");
        return password != null;
    }

    @Override
    public boolean promptPassphrase(String message) {
        passphrase = ask(message + ":");
        return passphrase != null;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getPassphrase() {
        return passphrase;
    }

    @Override
    public void showMessage(String message) {
        System.out.println(message);
    }
}
