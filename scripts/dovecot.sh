#!/usr/bin/env bash
# Local Dovecot for the IMAP and POP3 connectors: IMAP on 127.0.0.1:10143, POP3 on 127.0.0.1:10110,
# users alice@localhost and bob@localhost with the password secret, mail in maildirs under
# target/dovecot. Needs root and Debian's dovecot-imapd and dovecot-pop3d.
#   dovecot.sh start | stop | deliver FILE (puts a message file into alice@localhost's INBOX)
set -eu
DIR="$(cd "$(dirname "$0")/.." && pwd)/target/dovecot"
case "${1:-}" in
start)
	bash "$0" stop
	mkdir -p "$DIR/run" "$DIR/mail"
	chown dovecot:dovecot "$DIR/mail"
	printf '%s\n' 'alice@localhost:{PLAIN}secret' 'bob@localhost:{PLAIN}secret' > "$DIR/users"
	cat > "$DIR/dovecot.conf" <<CONF
protocols = imap pop3
listen = 127.0.0.1
base_dir = $DIR/run
log_path = $DIR/dovecot.log
ssl = no
disable_plaintext_auth = no
auth_mechanisms = plain login
first_valid_uid = 1
mail_location = maildir:$DIR/mail/%u
passdb {
  driver = passwd-file
  args = scheme=PLAIN username_format=%u $DIR/users
}
userdb {
  driver = static
  args = uid=dovecot gid=dovecot home=$DIR/mail/%u
}
service imap-login {
  inet_listener imap {
    port = 10143
  }
}
service pop3-login {
  inet_listener pop3 {
    port = 10110
  }
}
CONF
	dovecot -c "$DIR/dovecot.conf"
	for _ in $(seq 50); do
		(exec 3<>/dev/tcp/127.0.0.1/10143) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/10110) 2>/dev/null && exit 0
		sleep 0.1
	done
	echo "dovecot did not start, see $DIR/dovecot.log" >&2
	exit 1
	;;
stop)
	[ -f "$DIR/dovecot.conf" ] && doveadm -c "$DIR/dovecot.conf" stop 2>/dev/null || true
	;;
deliver)
	/usr/lib/dovecot/dovecot-lda -c "$DIR/dovecot.conf" -d alice@localhost < "$2"
	;;
*)
	echo "usage: $0 start | stop | deliver FILE" >&2
	exit 2
	;;
esac
