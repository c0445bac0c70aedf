#!/usr/bin/env bash
# Starts, on loopback, the services StreamingApp needs: MariaDB (database, user and schema from
# src/main/resources), a one-node Redis cluster on 7000, ZooKeeper on 2181 and the Kafka 0.8 broker
# on 9092 with the topics. What already answers is left alone. Run from the project's root.
set -euo pipefail
cd "$(dirname "$0")/.."
prop() { sed -n "s/^$1=//p" src/main/resources/application.properties; }
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() { for _ in $(seq 60); do answers "$1" && return; sleep 1; done; echo "port $1 does not answer" >&2; exit 1; }

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
mkdir -p target/redis target/zookeeper

if ! answers 3306; then
    service mariadb start
    wait_port 3306
fi
db=$(prop jdbc.url | sed 's#.*/##'); user=$(prop jdbc.username); password=$(prop jdbc.password)
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS $db; CREATE USER IF NOT EXISTS '$user'@'%' IDENTIFIED BY '$password';
    GRANT ALL ON $db.* TO '$user'@'%';"
mariadb -uroot "$db" < src/main/resources/schema.sql

if ! answers 7000; then
    redis-server --port 7000 --bind 127.0.0.1 --cluster-enabled yes --cluster-announce-ip 127.0.0.1 \
        --cluster-config-file nodes-7000.conf --dir target/redis --daemonize yes
    wait_port 7000
    redis-cli -p 7000 cluster addslotsrange 0 16383 >/dev/null || true
fi
for _ in $(seq 60); do redis-cli -p 7000 cluster info | grep -q cluster_state:ok && break; sleep 1; done

mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
opens=$(sed -n 's#.*<add.opens>\(.*\)</add.opens>.*#\1#p' pom.xml)
if ! answers 2181; then
    nohup java -cp "$cp" org.apache.zookeeper.server.ZooKeeperServerMain 2181 target/zookeeper > target/zookeeper.log 2>&1 &
    wait_port 2181
fi
if ! answers 9092; then
    printf '%s\n' broker.id=0 host.name=127.0.0.1 port=9092 log.dirs=target/kafka-logs \
        zookeeper.connect=127.0.0.1:2181 auto.create.topics.enable=false > target/kafka.properties
    nohup java $opens -cp "$cp" kafka.Kafka target/kafka.properties > target/kafka.log 2>&1 &
    wait_port 9092
fi
topic_command() { java -cp "$cp" kafka.admin.TopicCommand --zookeeper "$(prop zookeeper)" "$@" 2>/dev/null; }
notify=$(sed -n 's/.*APP_NOTIFY = "\(.*\)";/\1/p' src/main/java/uml/tech/bigdata/util/Constants.java)
for topic in $(prop kafka.topics | tr , ' ') "$notify"; do
    # retried: the broker answers on its port a moment before it has registered in ZooKeeper
    for _ in $(seq 30); do
        topic_command --list | grep -qx "$topic" && break
        topic_command --create --topic "$topic" --partitions 1 --replication-factor 1 || sleep 1
    done
    topic_command --list | grep -qx "$topic"
done
